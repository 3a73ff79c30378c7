/**
 * A 3D model: vertices, triangles, lit colours, animation label groups and the routines that
 * transform it and draw it through the Rasterizer.
 * <p>
 * Triangle draw types (triangleInfo): bit 0 set means flat shading (one colour per face),
 * bit 1 set means textured, and for textured faces the value shifted right by 2 is the index
 * of the texture-mapping triangle. A draw type of -1 hides the face. Colours are 16-bit HSL
 * values (6 bits hue, 3 saturation, 7 lightness); for textured faces triangleColors holds the
 * texture id.
 */
final class Model extends BaseWidget {

	/** Sine table of 2048 steps scaled by 65536, shared with the Rasterizer. */
	static int[] sinTable = Rasterizer.sinTable;

	/** Cosine table of 2048 steps scaled by 65536, shared with the Rasterizer. */
	static int[] cosTable = Rasterizer.cosTable;

	/**
	 * Mouse picking: while mouseCheck is set, every drawn model under the mouse (mouseX/mouseY,
	 * in clip-area pixels) adds its uid to faceInfo and counts it in faceCount. The frame code
	 * clears faceCount and sets the mouse position before the scene is drawn.
	 */
	static boolean mouseCheck;
	static int mouseX;
	static int mouseY;
	static int faceCount;
	static int[] faceInfo = new int[1000];

	/** Transform origin left by skeleton type 0, used by types 2 and 3. */
	private static int pivotX;
	private static int pivotY;
	private static int pivotZ;

	// Per-draw scratch, indexed by vertex or face; grown by ensureScratch.
	private static boolean[] faceClipped = new boolean[4096];
	private static boolean[] faceNearClipped = new boolean[4096];
	private static int[] projectedX = new int[4096];
	private static int[] projectedY = new int[4096];
	private static int[] projectedDepth = new int[4096];
	private static int[] viewX = new int[4096];
	private static int[] viewY = new int[4096];
	private static int[] viewZ = new int[4096];

	// Depth buckets (by the face's mean depth) and priority buckets (0..11).
	private static int[] depthCounts = new int[1600];
	private static int[][] depthFaces = new int[1600][512];
	private static int[] priorityCounts = new int[12];
	private static int[][] priorityFaces = new int[12][2000];
	private static int[] priority10Depths = new int[2000];
	private static int[] priority11Depths = new int[2000];
	private static int[] priorityDepthSums = new int[12];

	// Up to four points of a face cut by the near plane.
	private static int[] clippedX = new int[10];
	private static int[] clippedY = new int[10];
	private static int[] clippedShade = new int[10];

	/** The copy targets of copyForAnimation and copyForEffect, reused on every call. */
	private static Model sequenceModel = new Model();
	private static int[] sequenceAlphas = new int[1];
	private static Model effectModel = new Model();
	private static int[] effectAlphas = new int[1];

	int vertexCount;
	int[] verticesX;
	int[] verticesY;
	int[] verticesZ;
	int triangleCount;
	int[] triangleA;
	int[] triangleB;
	int[] triangleC;
	/** Lit colours of the three corners; flat faces use shadeA only. */
	int[] shadeA;
	int[] shadeB;
	int[] shadeC;
	int[] triangleInfo;
	int[] trianglePriorities;
	/** Priority of every face when trianglePriorities is null. */
	int priority;
	int[] triangleAlphas;
	int[] triangleColors;
	int texturedCount;
	int[] texturedP;
	int[] texturedM;
	int[] texturedN;
	/** Skeleton labels as decoded, one per vertex / face. */
	int[] vertexLabels;
	int[] triangleLabels;
	/** The vertices / faces of each label, built by prepareAnimation. */
	int[][] vertexGroups;
	int[][] triangleGroups;

	/**
	 * The model stands on a single tile: when picked it records its uid from the bounding test
	 * alone, without testing the faces.
	 */
	boolean flagged;

	/**
	 * Vertex normals (summed face normals and their count) kept by applyLighting with flat
	 * false, so the scene can merge them with touching models before shadeFaces. The base
	 * arrays keep the model's own normals for that merge.
	 */
	int[] normalX;
	int[] normalY;
	int[] normalZ;
	int[] normalMagnitude;
	int[] baseNormalX;
	int[] baseNormalY;
	int[] baseNormalZ;
	int[] baseNormalMagnitude;

	/** Bounds from computeBounds; the height above the origin is the inherited lastHeight. */
	int bottomY;
	int xzRadius;
	int radius;
	int diameter;
	int minX;
	int maxX;
	int minZ;
	int maxZ;
	private boolean boundsValid;

	Model() {
	}

	/**
	 * Decodes a model file of this era: an 18-byte footer holds the counts, flags and data
	 * lengths, and the data blocks before it are laid out in a fixed order.
	 */
	private Model(byte[] data) {
		// The footer is 2 + 2 + six single bytes + four shorts = 18 bytes. The blocks before it
		// are placed in the order the offsets below are summed.
		ByteBuffer footer = new ByteBuffer(data);
		footer.position = data.length - 18;
		vertexCount = footer.readUnsignedShort(true);
		triangleCount = footer.readUnsignedShort(true);
		texturedCount = footer.readUnsignedByte(10260);
		int hasInfo = footer.readUnsignedByte(10260);
		int priorityFlag = footer.readUnsignedByte(10260);
		int hasAlphas = footer.readUnsignedByte(10260);
		int hasTriangleLabels = footer.readUnsignedByte(10260);
		int hasVertexLabels = footer.readUnsignedByte(10260);
		int xLength = footer.readUnsignedShort(true);
		int yLength = footer.readUnsignedShort(true);
		int zLength = footer.readUnsignedShort(true);
		int indexLength = footer.readUnsignedShort(true);

		int offset = 0;
		int vertexFlagsOffset = offset;
		offset += vertexCount;
		int triangleTypesOffset = offset;
		offset += triangleCount;
		int prioritiesOffset = offset;
		// A flag of 255 means one priority byte per face.
		if (priorityFlag == 255) {
			offset += triangleCount;
		} else {
			// One priority for the whole model.
			prioritiesOffset = -priorityFlag - 1;
		}
		int triangleLabelsOffset = offset;
		if (hasTriangleLabels == 1) {
			offset += triangleCount;
		} else {
			triangleLabelsOffset = -1;
		}
		int infoOffset = offset;
		if (hasInfo == 1) {
			offset += triangleCount;
		} else {
			infoOffset = -1;
		}
		int vertexLabelsOffset = offset;
		if (hasVertexLabels == 1) {
			offset += vertexCount;
		} else {
			vertexLabelsOffset = -1;
		}
		int alphasOffset = offset;
		if (hasAlphas == 1) {
			offset += triangleCount;
		} else {
			alphasOffset = -1;
		}
		int indicesOffset = offset;
		offset += indexLength;
		int coloursOffset = offset;
		// Colours take 2 bytes per face, and each texture-mapping triangle takes three shorts, 6
		// bytes.
		offset += triangleCount * 2;
		int texturedOffset = offset;
		offset += texturedCount * 6;
		int xOffset = offset;
		offset += xLength;
		int yOffset = offset;
		offset += yLength;
		int zOffset = offset;

		verticesX = new int[vertexCount];
		verticesY = new int[vertexCount];
		verticesZ = new int[vertexCount];
		triangleA = new int[triangleCount];
		triangleB = new int[triangleCount];
		triangleC = new int[triangleCount];
		if (texturedCount > 0) {
			texturedP = new int[texturedCount];
			texturedM = new int[texturedCount];
			texturedN = new int[texturedCount];
		}
		if (vertexLabelsOffset >= 0) {
			vertexLabels = new int[vertexCount];
		}
		if (infoOffset >= 0) {
			triangleInfo = new int[triangleCount];
		}
		if (prioritiesOffset >= 0) {
			trianglePriorities = new int[triangleCount];
		} else {
			priority = -prioritiesOffset - 1;
		}
		if (alphasOffset >= 0) {
			triangleAlphas = new int[triangleCount];
		}
		if (triangleLabelsOffset >= 0) {
			triangleLabels = new int[triangleCount];
		}
		triangleColors = new int[triangleCount];

		// Vertices: a flag byte per vertex says which axes carry a signed-smart delta.
		ByteBuffer flags = new ByteBuffer(data);
		ByteBuffer xs = new ByteBuffer(data);
		ByteBuffer ys = new ByteBuffer(data);
		ByteBuffer zs = new ByteBuffer(data);
		ByteBuffer labels = new ByteBuffer(data);
		flags.position = vertexFlagsOffset;
		xs.position = xOffset;
		ys.position = yOffset;
		zs.position = zOffset;
		// An absent block has offset -1. Its buffer is never read, as each read is guarded by the
		// array being non-null.
		labels.position = vertexLabelsOffset;
		int x = 0;
		int y = 0;
		int z = 0;
		// The deltas build on each other, starting from (0, 0, 0), so each vertex is stored
		// relative to the one before.
		for (int v = 0; v < vertexCount; v++) {
			int mask = flags.readUnsignedByte(10260);
			int dx = 0;
			if ((mask & 1) != 0) {
				dx = xs.readSmart(true);
			}
			int dy = 0;
			if ((mask & 2) != 0) {
				dy = ys.readSmart(true);
			}
			int dz = 0;
			if ((mask & 4) != 0) {
				dz = zs.readSmart(true);
			}
			x += dx;
			y += dy;
			z += dz;
			verticesX[v] = x;
			verticesY[v] = y;
			verticesZ[v] = z;
			if (vertexLabels != null) {
				vertexLabels[v] = labels.readUnsignedByte(10260);
			}
		}

		// Per-face attributes.
		ByteBuffer colours = new ByteBuffer(data);
		ByteBuffer infos = new ByteBuffer(data);
		ByteBuffer priorities = new ByteBuffer(data);
		ByteBuffer alphas = new ByteBuffer(data);
		ByteBuffer faceLabels = new ByteBuffer(data);
		colours.position = coloursOffset;
		infos.position = infoOffset;
		priorities.position = prioritiesOffset;
		alphas.position = alphasOffset;
		faceLabels.position = triangleLabelsOffset;
		for (int f = 0; f < triangleCount; f++) {
			triangleColors[f] = colours.readUnsignedShort(true);
			if (triangleInfo != null) {
				triangleInfo[f] = infos.readUnsignedByte(10260);
			}
			if (trianglePriorities != null) {
				trianglePriorities[f] = priorities.readUnsignedByte(10260);
			}
			if (triangleAlphas != null) {
				triangleAlphas[f] = alphas.readUnsignedByte(10260);
			}
			if (triangleLabels != null) {
				triangleLabels[f] = faceLabels.readUnsignedByte(10260);
			}
		}

		// Face indices: type 1 gives three new points, types 2 to 4 reuse two of the last face
		// and add one. Each point is a signed-smart delta from the previous one.
		ByteBuffer indices = new ByteBuffer(data);
		ByteBuffer types = new ByteBuffer(data);
		indices.position = indicesOffset;
		types.position = triangleTypesOffset;
		int a = 0;
		int b = 0;
		int c = 0;
		int last = 0;
		// Each new index is a delta from the last index read. For example, after face (5, 6, 7)
		// with a delta of 1: type 2 gives (5, 7, 8), type 3 gives (7, 6, 8) and type 4 gives (6,
		// 5, 8). Any other type repeats the previous face.
		for (int f = 0; f < triangleCount; f++) {
			int type = types.readUnsignedByte(10260);
			if (type == 1) {
				a = indices.readSmart(true) + last;
				last = a;
				b = indices.readSmart(true) + last;
				last = b;
				c = indices.readSmart(true) + last;
				last = c;
			} else if (type == 2) {
				b = c;
				c = indices.readSmart(true) + last;
				last = c;
			} else if (type == 3) {
				a = c;
				c = indices.readSmart(true) + last;
				last = c;
			} else if (type == 4) {
				int swap = a;
				a = b;
				b = swap;
				c = indices.readSmart(true) + last;
				last = c;
			}
			triangleA[f] = a;
			triangleB[f] = b;
			triangleC[f] = c;
		}

		ByteBuffer mapping = new ByteBuffer(data);
		mapping.position = texturedOffset;
		for (int t = 0; t < texturedCount; t++) {
			texturedP[t] = mapping.readUnsignedShort(true);
			texturedM[t] = mapping.readUnsignedShort(true);
			texturedN[t] = mapping.readUnsignedShort(true);
		}
	}

	/**
	 * Merges unlit models into one. Equal vertices are shared, so faces of touching parts join;
	 * labels, priorities, alphas and draw types are carried over. Null parts are skipped.
	 */
	Model(Model[] parts, int count) {
		boolean anyInfo = false;
		boolean anyPriorities = false;
		boolean anyAlphas = false;
		boolean anyLabels = false;
		int vertices = 0;
		int triangles = 0;
		int textured = 0;
		// -1 means no part's priority has been seen yet. Parts with differing single priorities
		// force a per-face array.
		priority = -1;
		for (int i = 0; i < count; i++) {
			Model part = parts[i];
			if (part == null) {
				continue;
			}
			vertices += part.vertexCount;
			triangles += part.triangleCount;
			textured += part.texturedCount;
			anyInfo |= part.triangleInfo != null;
			if (part.trianglePriorities != null) {
				anyPriorities = true;
			} else {
				if (priority == -1) {
					priority = part.priority;
				}
				if (priority != part.priority) {
					anyPriorities = true;
				}
			}
			anyAlphas |= part.triangleAlphas != null;
			anyLabels |= part.triangleLabels != null;
		}
		verticesX = new int[vertices];
		verticesY = new int[vertices];
		verticesZ = new int[vertices];
		// Vertex labels are always allocated; vertices of unlabelled parts keep label 0.
		vertexLabels = new int[vertices];
		triangleA = new int[triangles];
		triangleB = new int[triangles];
		triangleC = new int[triangles];
		texturedP = new int[textured];
		texturedM = new int[textured];
		texturedN = new int[textured];
		if (anyInfo) {
			triangleInfo = new int[triangles];
		}
		if (anyPriorities) {
			trianglePriorities = new int[triangles];
		}
		if (anyAlphas) {
			triangleAlphas = new int[triangles];
		}
		if (anyLabels) {
			triangleLabels = new int[triangles];
		}
		triangleColors = new int[triangles];
		int textureBase = 0;
		for (int i = 0; i < count; i++) {
			Model part = parts[i];
			if (part == null) {
				continue;
			}
			for (int f = 0; f < part.triangleCount; f++) {
				if (anyInfo) {
					if (part.triangleInfo == null) {
						triangleInfo[triangleCount] = 0;
					} else {
						int info = part.triangleInfo[f];
						// Textured faces point at a mapping triangle, which moves up by the
						// mapping triangles of the parts before this one.
						if ((info & 2) == 2) {
							// Textured faces point at a mapping triangle, so this index must move
							// past the mapping triangles of earlier parts. For example, info 6
							// (texture 1) after 3 mapping triangles becomes 6 + 12 = 18, which
							// points at triangle 4.
							info += textureBase << 2;
						}
						triangleInfo[triangleCount] = info;
					}
				}
				if (anyPriorities) {
					trianglePriorities[triangleCount] = part.trianglePriorities == null ? part.priority : part.trianglePriorities[f];
				}
				if (anyAlphas) {
					triangleAlphas[triangleCount] = part.triangleAlphas == null ? 0 : part.triangleAlphas[f];
				}
				// Faces of unlabelled parts keep label 0.
				if (anyLabels && part.triangleLabels != null) {
					triangleLabels[triangleCount] = part.triangleLabels[f];
				}
				triangleColors[triangleCount] = part.triangleColors[f];
				// addVertex searches every vertex added so far, so merging takes time quadratic in
				// the vertex count. The arrays are sized for the sum and may stay longer than
				// vertexCount.
				triangleA[triangleCount] = addVertex(part, part.triangleA[f]);
				triangleB[triangleCount] = addVertex(part, part.triangleB[f]);
				triangleC[triangleCount] = addVertex(part, part.triangleC[f]);
				triangleCount++;
			}
			for (int t = 0; t < part.texturedCount; t++) {
				// The mapping points go through addVertex as well, so they index the merged vertex
				// list.
				texturedP[texturedCount] = addVertex(part, part.texturedP[t]);
				texturedM[texturedCount] = addVertex(part, part.texturedM[t]);
				texturedN[texturedCount] = addVertex(part, part.texturedN[t]);
				texturedCount++;
			}
			textureBase += part.texturedCount;
		}
	}

	/**
	 * Merges lit models for drawing, such as an entity with its spot animation. Vertices are
	 * appended without sharing and the lit colours are copied; labels and normals are not. The
	 * flag is passed by every caller as true and changes nothing.
	 */
	Model(Model[] parts, int count, boolean lit) {
		boolean anyInfo = false;
		boolean anyPriorities = false;
		boolean anyAlphas = false;
		boolean anyColours = false;
		int vertices = 0;
		int triangles = 0;
		int textured = 0;
		priority = -1;
		for (int i = 0; i < count; i++) {
			Model part = parts[i];
			if (part == null) {
				continue;
			}
			vertices += part.vertexCount;
			triangles += part.triangleCount;
			textured += part.texturedCount;
			anyInfo |= part.triangleInfo != null;
			if (part.trianglePriorities != null) {
				anyPriorities = true;
			} else {
				if (priority == -1) {
					priority = part.priority;
				}
				if (priority != part.priority) {
					anyPriorities = true;
				}
			}
			anyAlphas |= part.triangleAlphas != null;
			anyColours |= part.triangleColors != null;
		}
		verticesX = new int[vertices];
		verticesY = new int[vertices];
		verticesZ = new int[vertices];
		triangleA = new int[triangles];
		triangleB = new int[triangles];
		triangleC = new int[triangles];
		shadeA = new int[triangles];
		shadeB = new int[triangles];
		shadeC = new int[triangles];
		texturedP = new int[textured];
		texturedM = new int[textured];
		texturedN = new int[textured];
		if (anyInfo) {
			triangleInfo = new int[triangles];
		}
		if (anyPriorities) {
			trianglePriorities = new int[triangles];
		}
		if (anyAlphas) {
			triangleAlphas = new int[triangles];
		}
		if (anyColours) {
			triangleColors = new int[triangles];
		}
		int textureBase = 0;
		for (int i = 0; i < count; i++) {
			Model part = parts[i];
			if (part == null) {
				continue;
			}
			// Without sharing, each part's indices are moved up by the vertices before it.
			int vertexBase = vertexCount;
			for (int v = 0; v < part.vertexCount; v++) {
				verticesX[vertexCount] = part.verticesX[v];
				verticesY[vertexCount] = part.verticesY[v];
				verticesZ[vertexCount] = part.verticesZ[v];
				vertexCount++;
			}
			for (int f = 0; f < part.triangleCount; f++) {
				triangleA[triangleCount] = part.triangleA[f] + vertexBase;
				triangleB[triangleCount] = part.triangleB[f] + vertexBase;
				triangleC[triangleCount] = part.triangleC[f] + vertexBase;
				if (part.shadeA != null) {
					shadeA[triangleCount] = part.shadeA[f];
					shadeB[triangleCount] = part.shadeB[f];
					shadeC[triangleCount] = part.shadeC[f];
				} else {
					// An unlit part is drawn with its raw colours.
					shadeA[triangleCount] = part.triangleColors[f];
					shadeB[triangleCount] = part.triangleColors[f];
					shadeC[triangleCount] = part.triangleColors[f];
				}
				if (anyInfo) {
					if (part.triangleInfo == null) {
						triangleInfo[triangleCount] = 0;
					} else {
						int info = part.triangleInfo[f];
						if ((info & 2) == 2) {
							info += textureBase << 2;
						}
						triangleInfo[triangleCount] = info;
					}
				}
				if (anyPriorities) {
					trianglePriorities[triangleCount] = part.trianglePriorities == null ? part.priority : part.trianglePriorities[f];
				}
				if (anyAlphas) {
					triangleAlphas[triangleCount] = part.triangleAlphas == null ? 0 : part.triangleAlphas[f];
				}
				if (anyColours && part.triangleColors != null) {
					triangleColors[triangleCount] = part.triangleColors[f];
				}
				triangleCount++;
			}
			for (int t = 0; t < part.texturedCount; t++) {
				texturedP[texturedCount] = part.texturedP[t] + vertexBase;
				texturedM[texturedCount] = part.texturedM[t] + vertexBase;
				texturedN[texturedCount] = part.texturedN[t] + vertexBase;
				texturedCount++;
			}
			textureBase += part.texturedCount;
		}
		computeBounds();
	}

	/**
	 * Copies an unlit model for recolouring, rotating, scaling or translating. Each flag shares
	 * that data with the source instead of copying it: vertices, face colours and face alphas.
	 * Faces, draw types, priorities, labels and texture mapping are always shared.
	 */
	Model(Model source, boolean shareVertices, boolean shareColours, boolean shareAlphas) {
		vertexCount = source.vertexCount;
		triangleCount = source.triangleCount;
		texturedCount = source.texturedCount;
		if (shareVertices) {
			verticesX = source.verticesX;
			verticesY = source.verticesY;
			verticesZ = source.verticesZ;
		} else {
			verticesX = copyOf(source.verticesX, vertexCount);
			verticesY = copyOf(source.verticesY, vertexCount);
			verticesZ = copyOf(source.verticesZ, vertexCount);
		}
		if (shareColours) {
			triangleColors = source.triangleColors;
		} else {
			triangleColors = copyOf(source.triangleColors, triangleCount);
		}
		if (shareAlphas) {
			triangleAlphas = source.triangleAlphas;
		} else if (source.triangleAlphas == null) {
			triangleAlphas = new int[triangleCount];
		} else {
			triangleAlphas = copyOf(source.triangleAlphas, triangleCount);
		}
		// These arrays stay the source's. Anything that writes them, such as mirror on triangleA
		// and triangleC, also changes the source.
		vertexLabels = source.vertexLabels;
		triangleLabels = source.triangleLabels;
		triangleInfo = source.triangleInfo;
		triangleA = source.triangleA;
		triangleB = source.triangleB;
		triangleC = source.triangleC;
		trianglePriorities = source.trianglePriorities;
		priority = source.priority;
		texturedP = source.texturedP;
		texturedM = source.texturedM;
		texturedN = source.texturedN;
	}

	/**
	 * Copies a lit loc model. copyHeights gives the copy its own y coordinates, so they can be
	 * bent to the ground under it. copyShading gives it its own lit colours, draw types and
	 * normals, so the scene can merge its normals with its neighbours' and shade it again.
	 */
	Model(Model source, boolean copyHeights, boolean copyShading) {
		vertexCount = source.vertexCount;
		triangleCount = source.triangleCount;
		texturedCount = source.texturedCount;
		if (copyHeights) {
			verticesY = copyOf(source.verticesY, vertexCount);
		} else {
			verticesY = source.verticesY;
		}
		if (copyShading) {
			// The draw types are copied so hideFaces can set -1 on this copy alone. A source
			// without draw types gets zeros, meaning smooth faces.
			shadeA = copyOf(source.shadeA, triangleCount);
			shadeB = copyOf(source.shadeB, triangleCount);
			shadeC = copyOf(source.shadeC, triangleCount);
			if (source.triangleInfo == null) {
				triangleInfo = new int[triangleCount];
			} else {
				triangleInfo = copyOf(source.triangleInfo, triangleCount);
			}
			normalX = copyOf(source.normalX, vertexCount);
			normalY = copyOf(source.normalY, vertexCount);
			normalZ = copyOf(source.normalZ, vertexCount);
			normalMagnitude = copyOf(source.normalMagnitude, vertexCount);
			// The own normals are only read by mergeNormals, so they are shared.
			baseNormalX = source.baseNormalX;
			baseNormalY = source.baseNormalY;
			baseNormalZ = source.baseNormalZ;
			baseNormalMagnitude = source.baseNormalMagnitude;
		} else {
			shadeA = source.shadeA;
			shadeB = source.shadeB;
			shadeC = source.shadeC;
			triangleInfo = source.triangleInfo;
		}
		verticesX = source.verticesX;
		verticesZ = source.verticesZ;
		triangleColors = source.triangleColors;
		triangleAlphas = source.triangleAlphas;
		trianglePriorities = source.trianglePriorities;
		priority = source.priority;
		triangleA = source.triangleA;
		triangleB = source.triangleB;
		triangleC = source.triangleC;
		texturedP = source.texturedP;
		texturedM = source.texturedM;
		texturedN = source.texturedN;
		vertexGroups = source.vertexGroups;
		triangleGroups = source.triangleGroups;
		flagged = source.flagged;
		copyBounds(source);
	}

	/**
	 * Loads and decodes a model from the model archive; null while the file is not loaded.
	 */
	static final Model fromArchive(ComponentContext archive, int groupId, int fileId) {
		byte[] data = archive.getFile(fileId, groupId, 127);
		if (data == null) {
			return null;
		}
		return new Model(data);
	}

	private static int[] copyOf(int[] source, int length) {
		if (source == null) {
			return null;
		}
		int[] copy = new int[length];
		System.arraycopy(source, 0, copy, 0, length);
		return copy;
	}

	/**
	 * Returns the index of a vertex equal to part's vertex, adding it when there is none.
	 */
	private final int addVertex(Model part, int vertex) {
		int x = part.verticesX[vertex];
		int y = part.verticesY[vertex];
		int z = part.verticesZ[vertex];
		for (int v = 0; v < vertexCount; v++) {
			if (x == verticesX[v] && y == verticesY[v] && z == verticesZ[v]) {
				return v;
			}
		}
		verticesX[vertexCount] = x;
		verticesY[vertexCount] = y;
		verticesZ[vertexCount] = z;
		if (part.vertexLabels != null) {
			vertexLabels[vertexCount] = part.vertexLabels[vertex];
		}
		return vertexCount++;
	}

	/**
	 * Groups the vertices and faces by skeleton label, which the animation frames address.
	 */
	final void prepareAnimation() {
		if (vertexLabels != null) {
			vertexGroups = groupByLabel(vertexLabels, vertexCount);
		}
		if (triangleLabels != null) {
			triangleGroups = groupByLabel(triangleLabels, triangleCount);
		}
	}

	private static int[][] groupByLabel(int[] labels, int count) {
		// Labels must lie in 0..255, the range of the byte they are read from.
		int[] sizes = new int[256];
		int maxLabel = 0;
		for (int i = 0; i < count; i++) {
			int label = labels[i];
			sizes[label]++;
			if (label > maxLabel) {
				maxLabel = label;
			}
		}
		// Labels between used ones get empty groups, and a model with no labels gets a single
		// empty group.
		int[][] groups = new int[maxLabel + 1][];
		for (int label = 0; label <= maxLabel; label++) {
			groups[label] = new int[sizes[label]];
			// The counts are reset to serve as fill cursors in the next loop.
			sizes[label] = 0;
		}
		for (int i = 0; i < count; i++) {
			int label = labels[i];
			groups[label][sizes[label]++] = i;
		}
		return groups;
	}

	/**
	 * Copies this model into the shared sequence model, which an animation frame then moves.
	 * Vertices are always copied; alphas are shared when shareAlphas is set (the frame has no
	 * alpha transform) and copied otherwise. The result is overwritten by the next call.
	 */
	final Model copyForAnimation(boolean shareAlphas) {
		// The buffer grows with 100 to spare, so it can be longer than triangleCount. Only the
		// first triangleCount entries are meaningful.
		if (!shareAlphas && sequenceAlphas.length < triangleCount) {
			sequenceAlphas = new int[triangleCount + 100];
		}
		return copyInto(sequenceModel, shareAlphas, sequenceAlphas);
	}

	/**
	 * Like copyForAnimation, into a second shared model kept for spot animations, so that an
	 * entity and its spot animation can be animated at the same time.
	 */
	final Model copyForEffect(boolean shareAlphas) {
		if (!shareAlphas && effectAlphas.length < triangleCount) {
			effectAlphas = new int[triangleCount + 100];
		}
		return copyInto(effectModel, shareAlphas, effectAlphas);
	}

	private final Model copyInto(Model target, boolean shareAlphas, int[] alphaBuffer) {
		target.vertexCount = vertexCount;
		target.triangleCount = triangleCount;
		target.texturedCount = texturedCount;
		// The y and z arrays are always grown with x, so checking x alone is enough.
		if (target.verticesX == null || target.verticesX.length < vertexCount) {
			target.verticesX = new int[vertexCount + 100];
			target.verticesY = new int[vertexCount + 100];
			target.verticesZ = new int[vertexCount + 100];
		}
		System.arraycopy(verticesX, 0, target.verticesX, 0, vertexCount);
		System.arraycopy(verticesY, 0, target.verticesY, 0, vertexCount);
		System.arraycopy(verticesZ, 0, target.verticesZ, 0, vertexCount);
		if (shareAlphas) {
			target.triangleAlphas = triangleAlphas;
		} else {
			target.triangleAlphas = alphaBuffer;
			if (triangleAlphas == null) {
				for (int f = 0; f < triangleCount; f++) {
					alphaBuffer[f] = 0;
				}
			} else {
				System.arraycopy(triangleAlphas, 0, alphaBuffer, 0, triangleCount);
			}
		}
		target.triangleInfo = triangleInfo;
		target.shadeA = shadeA;
		target.shadeB = shadeB;
		target.shadeC = shadeC;
		target.trianglePriorities = trianglePriorities;
		target.priority = priority;
		target.triangleColors = triangleColors;
		target.triangleA = triangleA;
		target.triangleB = triangleB;
		target.triangleC = triangleC;
		target.texturedP = texturedP;
		target.texturedM = texturedM;
		target.texturedN = texturedN;
		target.vertexLabels = vertexLabels;
		target.triangleLabels = triangleLabels;
		target.vertexGroups = vertexGroups;
		target.triangleGroups = triangleGroups;
		// The target's normals are cleared so a copy never carries normals from the model copied
		// before.
		target.normalX = null;
		target.normalY = null;
		target.normalZ = null;
		target.normalMagnitude = null;
		target.baseNormalX = null;
		target.baseNormalY = null;
		target.baseNormalZ = null;
		target.baseNormalMagnitude = null;
		target.flagged = flagged;
		target.copyBounds(this);
		return target;
	}

	/**
	 * Moves the vertices (and face alphas) by one frame of a frame set. Nothing happens for
	 * frame -1 or a model without label groups (see prepareAnimation).
	 */
	final void applyFrame(AnimationFrames frames, int frame) {
		if (vertexGroups == null || frame == -1) {
			return;
		}
		int[] types = frames.skeletonTypes[frame];
		int[][] labels = frames.skeletonLabels[frame];
		int[] transforms = frames.frameLabels[frame];
		int[] xs = frames.frameX[frame];
		int[] ys = frames.frameY[frame];
		int[] zs = frames.frameZ[frame];
		if (transforms == null) {
			return;
		}
		// The pivot is reset per frame, so a rotation or scale before any type 0 turns about the
		// model origin.
		pivotX = 0;
		pivotY = 0;
		pivotZ = 0;
		for (int i = 0; i < transforms.length; i++) {
			int label = transforms[i];
			transform(types[label], labels[label], xs[i], ys[i], zs[i]);
		}
		boundsValid = false;
	}

	/**
	 * Applies two frames at once: the first frame moves the labels that are not in interleave,
	 * the second frame those that are (for example an emote on the upper body while the legs
	 * walk). interleave is in ascending order and ends with a value above every label. Origin
	 * transforms (type 0) of both frames always run. Both frames use the first frame's skeleton.
	 */
	final void applyInterleavedFrames(AnimationFrames frames, int frame, AnimationFrames otherFrames, int otherFrame, int[] interleave) {
		if (frame == -1) {
			return;
		}
		if (interleave == null || otherFrame == -1) {
			applyFrame(frames, frame);
			return;
		}
		if (vertexGroups == null) {
			return;
		}
		int[] types = frames.skeletonTypes[frame];
		int[][] labels = frames.skeletonLabels[frame];
		int[] transforms = frames.frameLabels[frame];
		int[] xs = frames.frameX[frame];
		int[] ys = frames.frameY[frame];
		int[] zs = frames.frameZ[frame];
		if (transforms == null) {
			return;
		}
		if (otherFrames.frameLabels[otherFrame] == null) {
			applyFrame(frames, frame);
			return;
		}
		pivotX = 0;
		pivotY = 0;
		pivotZ = 0;
		int next = 0;
		// interleave and the frame's label list must both be ascending, as the cursor only moves
		// forward. For example, with interleave {3, 7, 9999}, labels 3 and 7 come from the second
		// frame and every other label from the first. The last value stops the cursor from running
		// off the end.
		int skip = interleave[next++];
		for (int i = 0; i < transforms.length; i++) {
			int label = transforms[i];
			while (label > skip) {
				skip = interleave[next++];
			}
			// An origin transform is run in both passes even for labels it does not own, so every
			// later rotation or scale has its pivot.
			if (label != skip || types[label] == 0) {
				transform(types[label], labels[label], xs[i], ys[i], zs[i]);
			}
		}
		transforms = otherFrames.frameLabels[otherFrame];
		xs = otherFrames.frameX[otherFrame];
		ys = otherFrames.frameY[otherFrame];
		zs = otherFrames.frameZ[otherFrame];
		pivotX = 0;
		pivotY = 0;
		pivotZ = 0;
		next = 0;
		skip = interleave[next++];
		for (int i = 0; i < transforms.length; i++) {
			int label = transforms[i];
			while (label > skip) {
				skip = interleave[next++];
			}
			if (label == skip || types[label] == 0) {
				transform(types[label], labels[label], xs[i], ys[i], zs[i]);
			}
		}
		boundsValid = false;
	}

	/**
	 * One skeleton transform on the label groups listed in labels: 0 sets the origin to the
	 * groups' mean plus (dx, dy, dz), 1 translates, 2 rotates about the origin (angles in
	 * 1/256 turns, z then x then y), 3 scales about the origin (128 = unit) and 5 adds dx * 8
	 * to the face alphas, clamped to 0..255.
	 */
	private final void transform(int type, int[] labels, int dx, int dy, int dz) {
		int count = labels.length;
		if (type == 0) {
			int vertices = 0;
			pivotX = 0;
			pivotY = 0;
			pivotZ = 0;
			for (int i = 0; i < count; i++) {
				int label = labels[i];
				// Labels beyond the model's groups are ignored, so a skeleton may address labels
				// this model lacks.
				if (label < vertexGroups.length) {
					int[] group = vertexGroups[label];
					for (int j = 0; j < group.length; j++) {
						int v = group[j];
						pivotX += verticesX[v];
						pivotY += verticesY[v];
						pivotZ += verticesZ[v];
						vertices++;
					}
				}
			}
			if (vertices > 0) {
				// The mean is an integer. For example, x values 10, 20 and 31 give 61 / 3 = 20
				// before dx is added.
				pivotX = pivotX / vertices + dx;
				pivotY = pivotY / vertices + dy;
				pivotZ = pivotZ / vertices + dz;
			} else {
				pivotX = dx;
				pivotY = dy;
				pivotZ = dz;
			}
		} else if (type == 1) {
			for (int i = 0; i < count; i++) {
				int label = labels[i];
				if (label < vertexGroups.length) {
					int[] group = vertexGroups[label];
					for (int j = 0; j < group.length; j++) {
						int v = group[j];
						verticesX[v] += dx;
						verticesY[v] += dy;
						verticesZ[v] += dz;
					}
				}
			}
		} else if (type == 2) {
			for (int i = 0; i < count; i++) {
				int label = labels[i];
				if (label < vertexGroups.length) {
					int[] group = vertexGroups[label];
					for (int j = 0; j < group.length; j++) {
						int v = group[j];
						verticesX[v] -= pivotX;
						verticesY[v] -= pivotY;
						verticesZ[v] -= pivotZ;
						// A byte angle is turned into a 2048-step table index. For example, 64
						// becomes 512, a quarter turn.
						int pitch = (dx & 0xff) * 8;
						int yaw = (dy & 0xff) * 8;
						int roll = (dz & 0xff) * 8;
						if (roll != 0) {
							int sin = sinTable[roll];
							int cos = cosTable[roll];
							int x = verticesY[v] * sin + verticesX[v] * cos >> 16;
							verticesY[v] = verticesY[v] * cos - verticesX[v] * sin >> 16;
							verticesX[v] = x;
						}
						if (pitch != 0) {
							int sin = sinTable[pitch];
							int cos = cosTable[pitch];
							int y = verticesY[v] * cos - verticesZ[v] * sin >> 16;
							verticesZ[v] = verticesY[v] * sin + verticesZ[v] * cos >> 16;
							verticesY[v] = y;
						}
						if (yaw != 0) {
							int sin = sinTable[yaw];
							int cos = cosTable[yaw];
							int x = verticesZ[v] * sin + verticesX[v] * cos >> 16;
							verticesZ[v] = verticesZ[v] * cos - verticesX[v] * sin >> 16;
							verticesX[v] = x;
						}
						verticesX[v] += pivotX;
						verticesY[v] += pivotY;
						verticesZ[v] += pivotZ;
					}
				}
			}
		} else if (type == 3) {
			for (int i = 0; i < count; i++) {
				int label = labels[i];
				if (label < vertexGroups.length) {
					int[] group = vertexGroups[label];
					for (int j = 0; j < group.length; j++) {
						int v = group[j];
						verticesX[v] -= pivotX;
						verticesY[v] -= pivotY;
						verticesZ[v] -= pivotZ;
						// Java division truncates toward zero. At 64, a coordinate of 200 becomes
						// 100 and -3 becomes -1.
						verticesX[v] = verticesX[v] * dx / 128;
						verticesY[v] = verticesY[v] * dy / 128;
						verticesZ[v] = verticesZ[v] * dz / 128;
						verticesX[v] += pivotX;
						verticesY[v] += pivotY;
						verticesZ[v] += pivotZ;
					}
				}
			}
		} else if (type == 5) {
			if (triangleGroups != null && triangleAlphas != null) {
				for (int i = 0; i < count; i++) {
					int label = labels[i];
					if (label < triangleGroups.length) {
						int[] group = triangleGroups[label];
						for (int j = 0; j < group.length; j++) {
							int f = group[j];
							// For example, dx = -4 lowers each face alpha by 32, stopping at 0.
							int alpha = triangleAlphas[f] + dx * 8;
							if (alpha < 0) {
								alpha = 0;
							} else if (alpha > 255) {
								alpha = 255;
							}
							triangleAlphas[f] = alpha;
						}
					}
				}
			}
		}
	}

	/** Turns the model a quarter turn about the vertical axis: (x, z) becomes (z, -x). */
	final void rotate90() {
		for (int v = 0; v < vertexCount; v++) {
			int x = verticesX[v];
			verticesX[v] = verticesZ[v];
			verticesZ[v] = -x;
		}
		boundsValid = false;
	}

	/** Turns the model half a turn about the vertical axis. */
	final void rotate180() {
		for (int v = 0; v < vertexCount; v++) {
			verticesX[v] = -verticesX[v];
			verticesZ[v] = -verticesZ[v];
		}
		boundsValid = false;
	}

	/** Turns the model three quarter turns, undoing rotate90: (x, z) becomes (-z, x). */
	final void rotate270() {
		for (int v = 0; v < vertexCount; v++) {
			int z = verticesZ[v];
			verticesZ[v] = verticesX[v];
			verticesX[v] = -z;
		}
		boundsValid = false;
	}

	/**
	 * Mirrors the model along z; the face winding is reversed so the faces still face out.
	 */
	final void mirror() {
		for (int v = 0; v < vertexCount; v++) {
			verticesZ[v] = -verticesZ[v];
		}
		for (int f = 0; f < triangleCount; f++) {
			int a = triangleA[f];
			triangleA[f] = triangleC[f];
			triangleC[f] = a;
		}
		boundsValid = false;
	}

	/** Scales each axis by factor / 128, so 128 leaves it as it is. */
	final void scale(int x, int y, int z) {
		for (int v = 0; v < vertexCount; v++) {
			verticesX[v] = verticesX[v] * x / 128;
			verticesY[v] = verticesY[v] * y / 128;
			verticesZ[v] = verticesZ[v] * z / 128;
		}
		boundsValid = false;
	}

	final void translate(int x, int y, int z) {
		for (int v = 0; v < vertexCount; v++) {
			verticesX[v] += x;
			verticesY[v] += y;
			verticesZ[v] += z;
		}
		boundsValid = false;
	}

	/** Replaces every face colour equal to from with to. */
	final void recolor(int from, int to) {
		for (int f = 0; f < triangleCount; f++) {
			if (triangleColors[f] == from) {
				triangleColors[f] = to;
			}
		}
	}

	/**
	 * Lights the model from the direction (x, y, z): a face gets ambient plus its normal's dot
	 * product with the light over (contrast * |light| / 256) * 1.5 for flat faces, or over
	 * contrast * |light| / 256 times the normal count for smooth corners. With flat set all
	 * faces are shaded now. Otherwise only flat faces are; the vertex normals are kept so the
	 * scene can merge them with touching models and call shadeFaces.
	 */
	final void applyLighting(int ambient, int contrast, int x, int y, int z, boolean flat) {
		int length = (int) Math.sqrt(x * x + y * y + z * z);
		int scaled = contrast * length >> 8;
		if (shadeA == null || shadeA.length < triangleCount) {
			shadeA = new int[triangleCount];
			shadeB = new int[triangleCount];
			shadeC = new int[triangleCount];
		}
		if (normalX == null) {
			normalX = new int[vertexCount];
			normalY = new int[vertexCount];
			normalZ = new int[vertexCount];
			normalMagnitude = new int[vertexCount];
		}
		for (int f = 0; f < triangleCount; f++) {
			int a = triangleA[f];
			int b = triangleB[f];
			int c = triangleC[f];
			int abX = verticesX[b] - verticesX[a];
			int abY = verticesY[b] - verticesY[a];
			int abZ = verticesZ[b] - verticesZ[a];
			int acX = verticesX[c] - verticesX[a];
			int acY = verticesY[c] - verticesY[a];
			int acZ = verticesZ[c] - verticesZ[a];
			int nx = abY * acZ - acY * abZ;
			int ny = abZ * acX - acZ * abX;
			int nz = abX * acY - acX * abY;
			// Halve until the squares below cannot overflow.
			while (nx > 8192 || ny > 8192 || nz > 8192 || nx < -8192 || ny < -8192 || nz < -8192) {
				nx >>= 1;
				ny >>= 1;
				nz >>= 1;
			}
			int magnitude = (int) Math.sqrt(nx * nx + ny * ny + nz * nz);
			// A face with no area has a zero normal; the magnitude of 1 avoids dividing by zero
			// and leaves the normal zero.
			if (magnitude <= 0) {
				magnitude = 1;
			}
			// The normal is scaled to length 256, which the light divisors above assume.
			nx = nx * 256 / magnitude;
			ny = ny * 256 / magnitude;
			nz = nz * 256 / magnitude;
			// Only faces with bit 0 clear add to the vertex normals. A hidden face's -1 has bit 0
			// set, so it takes the flat branch and gets a colour it never shows.
			if (triangleInfo == null || (triangleInfo[f] & 1) == 0) {
				normalX[a] += nx;
				normalY[a] += ny;
				normalZ[a] += nz;
				normalMagnitude[a]++;
				normalX[b] += nx;
				normalY[b] += ny;
				normalZ[b] += nz;
				normalMagnitude[b]++;
				normalX[c] += nx;
				normalY[c] += ny;
				normalZ[c] += nz;
				normalMagnitude[c]++;
			} else {
				// A flat face's light is ambient plus its unit normal's dot product with the light
				// over scaled * 1.5. For example, light (0, 0, 100) with contrast 512 gives scaled
				// 200, so the divisor is 300. A normal of (0, 0, 256) then adds 25600 / 300 = 85.
				// The product contrast * |light| must reach 256, or scaled is 0 and this divides
				// by zero.
				int light = ambient + (x * nx + y * ny + z * nz) / (scaled + scaled / 2);
				shadeA[f] = lightColour(triangleColors[f], light, triangleInfo[f]);
			}
		}
		if (flat) {
			shadeVertices(ambient, scaled, x, y, z);
		} else {
			// The own normals are copied before any merge. mergeNormals can then add a neighbour's
			// own normals rather than ones it has already merged.
			baseNormalX = copyOf(normalX, vertexCount);
			baseNormalY = copyOf(normalY, vertexCount);
			baseNormalZ = copyOf(normalZ, vertexCount);
			baseNormalMagnitude = copyOf(normalMagnitude, vertexCount);
		}
		computeBounds();
	}

	/**
	 * Shades the smooth faces from the vertex normals kept by applyLighting(.., false) and
	 * perhaps merged by mergeNormals, then drops the normals. The arguments are those of
	 * applyLighting.
	 */
	final void shadeFaces(int ambient, int contrast, int x, int y, int z) {
		if (normalX == null) {
			return;
		}
		int length = (int) Math.sqrt(x * x + y * y + z * z);
		shadeVertices(ambient, contrast * length >> 8, x, y, z);
	}

	private final void shadeVertices(int ambient, int scaled, int x, int y, int z) {
		for (int f = 0; f < triangleCount; f++) {
			int info = triangleInfo == null ? 0 : triangleInfo[f];
			// Flat faces were shaded with the face normal; hidden faces are never drawn.
			if (info == -1 || (info & 1) != 0) {
				continue;
			}
			int colour = triangleColors[f];
			int a = triangleA[f];
			int b = triangleB[f];
			int c = triangleC[f];
			// Every corner of a smooth face has a normal count of at least 1, so this divisor is
			// zero only when scaled is.
			shadeA[f] = lightColour(colour, ambient + (x * normalX[a] + y * normalY[a] + z * normalZ[a]) / (scaled * normalMagnitude[a]), info);
			shadeB[f] = lightColour(colour, ambient + (x * normalX[b] + y * normalY[b] + z * normalZ[b]) / (scaled * normalMagnitude[b]), info);
			shadeC[f] = lightColour(colour, ambient + (x * normalX[c] + y * normalY[c] + z * normalZ[c]) / (scaled * normalMagnitude[c]), info);
		}
		// The normals are dropped here, so a second shadeFaces on the same model returns at once.
		normalX = null;
		normalY = null;
		normalZ = null;
		normalMagnitude = null;
		baseNormalX = null;
		baseNormalY = null;
		baseNormalZ = null;
		baseNormalMagnitude = null;
	}

	/**
	 * The lit colour of a face corner. A textured face keeps only an intensity, 127 minus the
	 * light clamped to 0..127, which the textured triangle routine darkens the texels by. Any
	 * other face scales the colour's 7-bit lightness by light / 128, clamped to 2..126.
	 */
	private static final int lightColour(int colour, int light, int info) {
		if ((info & 2) == 2) {
			if (light < 0) {
				light = 0;
			} else if (light > 127) {
				light = 127;
			}
			// For example, a light of 100 gives an intensity of 27; a light of 127 or more gives
			// 0.
			return 127 - light;
		}
		// Only the 7 lightness bits are scaled. Lightness 64 at light 96 gives 96 * 64 >> 7 = 48;
		// the hue and saturation bits are kept by the mask 0xff80.
		light = light * (colour & 0x7f) >> 7;
		if (light < 2) {
			light = 2;
		} else if (light > 126) {
			light = 126;
		}
		return (colour & 0xff80) + light;
	}

	/**
	 * Merges the vertex normals of vertices that this model shares with other, which stands at
	 * (dx, dy, dz) from this one: each side adds the other's own normal. Both must have been lit
	 * with flat false. With hideShared set, faces made only of shared vertices are hidden in
	 * both models (they face each other, as between two wall pieces). Returns the number of
	 * shared vertex pairs.
	 */
	final int mergeNormals(Model other, int dx, int dy, int dz, boolean hideShared) {
		if (normalX == null || other.normalX == null) {
			return 0;
		}
		// The tests below read the other model's bounds, so they must match its current vertices.
		if (!other.boundsValid) {
			other.computeBounds();
		}
		boolean[] shared = new boolean[vertexCount];
		boolean[] otherShared = new boolean[other.vertexCount];
		int pairs = 0;
		for (int v = 0; v < vertexCount; v++) {
			// A vertex that belongs to no smooth face has no normal to share.
			if (baseNormalMagnitude[v] == 0) {
				continue;
			}
			// The vertex is moved into the other model's space before comparing.
			int y = verticesY[v] - dy;
			if (y > other.bottomY) {
				continue;
			}
			int x = verticesX[v] - dx;
			if (x < other.minX || x > other.maxX) {
				continue;
			}
			int z = verticesZ[v] - dz;
			if (z < other.minZ || z > other.maxZ) {
				continue;
			}
			for (int w = 0; w < other.vertexCount; w++) {
				if (x == other.verticesX[w] && z == other.verticesZ[w] && y == other.verticesY[w] && other.baseNormalMagnitude[w] != 0) {
					normalX[v] += other.baseNormalX[w];
					normalY[v] += other.baseNormalY[w];
					normalZ[v] += other.baseNormalZ[w];
					normalMagnitude[v] += other.baseNormalMagnitude[w];
					other.normalX[w] += baseNormalX[v];
					other.normalY[w] += baseNormalY[v];
					other.normalZ[w] += baseNormalZ[v];
					other.normalMagnitude[w] += baseNormalMagnitude[v];
					pairs++;
					shared[v] = true;
					otherShared[w] = true;
				}
			}
		}
		// A hidden face needs three shared corners, so fewer than three pairs cannot hide
		// anything.
		if (pairs < 3 || !hideShared) {
			return pairs;
		}
		hideFaces(shared);
		other.hideFaces(otherShared);
		return pairs;
	}

	private final void hideFaces(boolean[] shared) {
		if (triangleInfo == null) {
			// A model without draw types gets zeros, keeping every face smooth and visible except
			// those hidden below.
			triangleInfo = new int[triangleCount];
		}
		for (int f = 0; f < triangleCount; f++) {
			if (shared[triangleA[f]] && shared[triangleB[f]] && shared[triangleC[f]]) {
				triangleInfo[f] = -1;
			}
		}
	}

	/**
	 * Computes the bounds: the height above the origin (lastHeight, as y grows downwards), the
	 * depth below it (bottomY), the horizontal radius, the radius above the origin and the
	 * diameter used for depth sorting, and the x/z extents.
	 */
	final void computeBounds() {
		int height = 0;
		int bottom = 0;
		int xzSquared = 0;
		minX = 999999;
		maxX = -999999;
		minZ = 99999;
		maxZ = -99999;
		for (int v = 0; v < vertexCount; v++) {
			int x = verticesX[v];
			int y = verticesY[v];
			int z = verticesZ[v];
			if (-y > height) {
				height = -y;
			}
			if (y > bottom) {
				bottom = y;
			}
			int distance = x * x + z * z;
			if (distance > xzSquared) {
				xzSquared = distance;
			}
			if (x < minX) {
				minX = x;
			}
			if (x > maxX) {
				maxX = x;
			}
			if (z < minZ) {
				minZ = z;
			}
			if (z > maxZ) {
				maxZ = z;
			}
		}
		lastHeight = height;
		bottomY = bottom;
		// Adding 0.99 rounds the square root up, so the radius never falls short. For example, a
		// root of 7.07 gives 8.
		xzRadius = (int) (Math.sqrt(xzSquared) + 0.99);
		radius = (int) (Math.sqrt(xzRadius * xzRadius + height * height) + 0.99);
		// With xzRadius 30 and height 40, radius is 50. With bottom 0, diameter is 50 + 30 = 80,
		// the span of the face depths that drawFaces sorts.
		diameter = radius + (int) (Math.sqrt(xzRadius * xzRadius + bottom * bottom) + 0.99);
		boundsValid = true;
	}

	private final void copyBounds(Model source) {
		lastHeight = source.lastHeight;
		bottomY = source.bottomY;
		xzRadius = source.xzRadius;
		radius = source.radius;
		diameter = source.diameter;
		minX = source.minX;
		maxX = source.maxX;
		minZ = source.minZ;
		maxZ = source.maxZ;
		boundsValid = source.boundsValid;
	}

	/**
	 * The scratch is static and only grows, so all models share it and only one model can be drawn
	 * at a time.
	 */
	private static final void ensureScratch(int vertices, int triangles) {
		if (projectedX.length < vertices) {
			projectedX = new int[vertices];
			projectedY = new int[vertices];
			projectedDepth = new int[vertices];
			viewX = new int[vertices];
			viewY = new int[vertices];
			viewZ = new int[vertices];
		}
		if (faceClipped.length < triangles) {
			faceClipped = new boolean[triangles];
			faceNearClipped = new boolean[triangles];
		}
	}

	/**
	 * Draws the model with its own camera, for item icons and interface models: it is turned
	 * by roll (about z), rotateX (about x) and yaw (about y), moved by (x, y, z), then seen
	 * from the origin tilted by pitch. Angles are in 2048ths of a turn. The model is projected
	 * around the Rasterizer origin.
	 */
	final void render(int rotateX, int yaw, int roll, int pitch, int x, int y, int z) {
		if (!boundsValid) {
			computeBounds();
		}
		ensureScratch(vertexCount, triangleCount);
		int centreX = Rasterizer.originX;
		int centreY = Rasterizer.originY;
		int sinX = sinTable[rotateX];
		int cosX = cosTable[rotateX];
		int sinYaw = sinTable[yaw];
		int cosYaw = cosTable[yaw];
		int sinRoll = sinTable[roll];
		int cosRoll = cosTable[roll];
		int sinPitch = sinTable[pitch];
		int cosPitch = cosTable[pitch];
		// The depth of the model's origin; face depths are kept relative to it.
		int centreDepth = y * sinPitch + z * cosPitch >> 16;
		boolean nearClipped = false;
		for (int v = 0; v < vertexCount; v++) {
			int vx = verticesX[v];
			int vy = verticesY[v];
			int vz = verticesZ[v];
			if (roll != 0) {
				int t = vy * sinRoll + vx * cosRoll >> 16;
				vy = vy * cosRoll - vx * sinRoll >> 16;
				vx = t;
			}
			if (rotateX != 0) {
				int t = vy * cosX - vz * sinX >> 16;
				vz = vy * sinX + vz * cosX >> 16;
				vy = t;
			}
			if (yaw != 0) {
				int t = vz * sinYaw + vx * cosYaw >> 16;
				vz = vz * cosYaw - vx * sinYaw >> 16;
				vx = t;
			}
			vx += x;
			vy += y;
			vz += z;
			int t = vy * cosPitch - vz * sinPitch >> 16;
			vz = vy * sinPitch + vz * cosPitch >> 16;
			vy = t;
			// Depth is kept relative to the model's origin, so adding the radius later gives a
			// bucket index of 0 or more.
			projectedDepth[v] = vz - centreDepth;
			// Points in front of the near plane at 50 are projected with a focal length of 512.
			// For example, vx = 100 at vz = 500 lands 102 pixels right of centre.
			if (vz >= 50) {
				projectedX[v] = centreX + (vx << 9) / vz;
				projectedY[v] = centreY + (vy << 9) / vz;
			} else {
				// -5000 marks a point behind the near plane for drawFaces.
				projectedX[v] = -5000;
				nearClipped = true;
			}
			viewX[v] = vx;
			viewY[v] = vy;
			viewZ[v] = vz;
		}
		drawFaces(nearClipped, false, 0);
	}

	/**
	 * Draws the model in the scene. The model is turned by orientation (2048ths of a turn about
	 * the vertical axis) and stands at (x, y, z) from the camera, which is turned by the yaw and
	 * pitch given as sines and cosines (scaled by 65536). Models outside the view are skipped.
	 * A uid above 0 makes the model pickable (see mouseCheck).
	 */
	@Override
	void forwardLayout(int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y, int z, int uid) {
		if (!boundsValid) {
			computeBounds();
		}
		int depthZ = z * yawCos - x * yawSin >> 16;
		int centreDepth = y * pitchSin + depthZ * pitchCos >> 16;
		int radiusDepth = xzRadius * pitchCos >> 16;
		int nearDepth = centreDepth + radiusDepth;
		// The nearest point of the bounding circle must lie past the near plane, and the centre
		// within 3500, or the model is skipped.
		if (nearDepth <= 50 || centreDepth >= 3500) {
			return;
		}
		int centreX = z * yawSin + x * yawCos >> 16;
		// These are the edges of the bounding circle scaled by 512 as in projection. At the near
		// depth they give the widest screen extent.
		int left = centreX - xzRadius << 9;
		if (left / nearDepth >= Rasterizer.rightEdge) {
			return;
		}
		int right = centreX + xzRadius << 9;
		if (right / nearDepth <= Rasterizer.negOriginX) {
			return;
		}
		int centreY = y * pitchCos - depthZ * pitchSin >> 16;
		int radiusY = xzRadius * pitchSin >> 16;
		int bottom = centreY + radiusY << 9;
		if (bottom / nearDepth <= Rasterizer.negOriginY) {
			return;
		}
		int heightY = radiusY + (lastHeight * pitchCos >> 16);
		int top = centreY - heightY << 9;
		if (top / nearDepth >= Rasterizer.bottomEdge) {
			return;
		}
		int heightDepth = radiusDepth + (lastHeight * pitchSin >> 16);
		// This is an early guess that the top of the model may cross the near plane. The vertex
		// loop also sets it when any vertex does.
		boolean nearClipped = centreDepth - heightDepth <= 50;
		boolean picking = false;
		if (uid > 0 && mouseCheck) {
			int farDepth = centreDepth - radiusDepth;
			// The far depth is held at 50 so the divisions below stay within the near plane.
			if (farDepth <= 50) {
				farDepth = 50;
			}
			// The screen box of the model, taken at the near or far depth to be the larger.
			if (centreX > 0) {
				left /= nearDepth;
				right /= farDepth;
			} else {
				right /= nearDepth;
				left /= farDepth;
			}
			if (centreY > 0) {
				top /= nearDepth;
				bottom /= farDepth;
			} else {
				bottom /= nearDepth;
				top /= farDepth;
			}
			int pointX = mouseX - Rasterizer.originX;
			int pointY = mouseY - Rasterizer.originY;
			if (pointX > left && pointX < right && pointY > top && pointY < bottom) {
				// A flagged model is picked from its box alone, without the per-face test.
				if (flagged) {
					addPick(uid);
				} else {
					picking = true;
				}
			}
		}
		ensureScratch(vertexCount, triangleCount);
		int originX = Rasterizer.originX;
		int originY = Rasterizer.originY;
		int sin = 0;
		int cos = 0;
		if (orientation != 0) {
			sin = sinTable[orientation];
			cos = cosTable[orientation];
		}
		for (int v = 0; v < vertexCount; v++) {
			int vx = verticesX[v];
			int vy = verticesY[v];
			int vz = verticesZ[v];
			if (orientation != 0) {
				int t = vz * sin + vx * cos >> 16;
				vz = vz * cos - vx * sin >> 16;
				vx = t;
			}
			vx += x;
			vy += y;
			vz += z;
			int t = vz * yawSin + vx * yawCos >> 16;
			vz = vz * yawCos - vx * yawSin >> 16;
			vx = t;
			t = vy * pitchCos - vz * pitchSin >> 16;
			vz = vy * pitchSin + vz * pitchCos >> 16;
			vy = t;
			projectedDepth[v] = vz - centreDepth;
			if (vz >= 50) {
				projectedX[v] = originX + (vx << 9) / vz;
				projectedY[v] = originY + (vy << 9) / vz;
			} else {
				projectedX[v] = -5000;
				nearClipped = true;
			}
			viewX[v] = vx;
			viewY[v] = vy;
			viewZ[v] = vz;
		}
		drawFaces(nearClipped, picking, uid);
	}

	private static final void addPick(int uid) {
		// At most 1000 uids are kept per frame; later picks are dropped.
		if (faceCount < faceInfo.length) {
			faceInfo[faceCount++] = uid;
		}
	}

	/**
	 * Sorts the visible faces far to near by mean depth, then by priority, and draws them. Back
	 * faces are culled. With picking set, the first face whose screen box holds the mouse adds
	 * uid to the picked list.
	 */
	private final void drawFaces(boolean nearClipped, boolean picking, int uid) {
		// The bucket count is the diameter, clamped to 1..1600, so addToBucket's clamp keeps every
		// face inside the depth tables.
		int buckets = diameter;
		if (buckets > depthCounts.length) {
			buckets = depthCounts.length;
		}
		if (buckets < 1) {
			buckets = 1;
		}
		for (int d = 0; d < buckets; d++) {
			depthCounts[d] = 0;
		}
		int clipRight = Rasterizer.clipWidth - 1;
		for (int f = 0; f < triangleCount; f++) {
			if (triangleInfo != null && triangleInfo[f] == -1) {
				continue;
			}
			int a = triangleA[f];
			int b = triangleB[f];
			int c = triangleC[f];
			int xA = projectedX[a];
			int xB = projectedX[b];
			int xC = projectedX[c];
			// A face with a corner behind the near plane skips the back-face test and picking
			// here. drawNearClippedFace tests the facing once the face is cut.
			if (nearClipped && (xA == -5000 || xB == -5000 || xC == -5000)) {
				faceNearClipped[f] = true;
				// The mean depth is relative to the model's origin; adding radius moves it into
				// 0..diameter. For example, depths -20, 0 and 11 give -3, and with radius 40 the
				// face goes to bucket 37.
				addToBucket(f, (projectedDepth[a] + projectedDepth[b] + projectedDepth[c]) / 3 + radius, buckets);
				continue;
			}
			int yA = projectedY[a];
			int yB = projectedY[b];
			int yC = projectedY[c];
			// Only the first face whose box holds the mouse records the uid, so a model is picked
			// at most once per draw.
			if (picking && boxContains(mouseX, mouseY, yA, yB, yC, xA, xB, xC)) {
				addPick(uid);
				picking = false;
			}
			// Only faces with positive signed screen area are kept. That is why mirror swaps
			// corners A and C after flipping z.
			if ((xA - xB) * (yC - yB) - (yA - yB) * (xC - xB) > 0) {
				faceNearClipped[f] = false;
				// The Rasterizer clips only when a corner lies outside 0..clipWidth - 1 in x.
				faceClipped[f] = xA < 0 || xB < 0 || xC < 0 || xA > clipRight || xB > clipRight || xC > clipRight;
				addToBucket(f, (projectedDepth[a] + projectedDepth[b] + projectedDepth[c]) / 3 + radius, buckets);
			}
		}
		if (trianglePriorities == null) {
			// Buckets are walked from the highest index down. Larger depth is farther from the
			// camera, so far faces are drawn first and near ones over them.
			for (int d = buckets - 1; d >= 0; d--) {
				int count = depthCounts[d];
				int[] faces = depthFaces[d];
				for (int i = 0; i < count; i++) {
					drawFace(faces[i]);
				}
			}
			return;
		}
		for (int p = 0; p < 12; p++) {
			priorityCounts[p] = 0;
			priorityDepthSums[p] = 0;
		}
		for (int d = buckets - 1; d >= 0; d--) {
			int count = depthCounts[d];
			int[] faces = depthFaces[d];
			for (int i = 0; i < count; i++) {
				int f = faces[i];
				int p = trianglePriorities[f];
				if (p > 11) {
					// Priorities run from 0 to 11; a larger value is drawn last.
					p = 11;
				}
				int slot = priorityCounts[p];
				// Each priority holds at most 2000 faces; further faces of that priority are not
				// drawn.
				if (slot >= priorityFaces[p].length) {
					continue;
				}
				priorityCounts[p]++;
				priorityFaces[p][slot] = f;
				// Priorities 0 to 9 only need a depth sum for the means. Faces of 10 and 11 keep
				// their own depth, as each is placed one by one among the others.
				if (p < 10) {
					priorityDepthSums[p] += d;
				} else if (p == 10) {
					priority10Depths[slot] = d;
				} else {
					priority11Depths[slot] = d;
				}
			}
		}
		// Priorities 10 and 11 are drawn in depth order between the others: before priority 0
		// while deeper than the mean of 1 and 2, before 3 while deeper than the mean of 3 and 4,
		// before 5 while deeper than the mean of 6 and 8, and the rest after 9.
		int depth12 = 0;
		if (priorityCounts[1] > 0 || priorityCounts[2] > 0) {
			// The mean is an integer. For example, two priority 1 faces at depths 30 and 40 and
			// one priority 2 face at 50 give 120 / 3 = 40.
			depth12 = (priorityDepthSums[1] + priorityDepthSums[2]) / (priorityCounts[1] + priorityCounts[2]);
		}
		int depth34 = 0;
		if (priorityCounts[3] > 0 || priorityCounts[4] > 0) {
			depth34 = (priorityDepthSums[3] + priorityDepthSums[4]) / (priorityCounts[3] + priorityCounts[4]);
		}
		int depth68 = 0;
		if (priorityCounts[6] > 0 || priorityCounts[8] > 0) {
			depth68 = (priorityDepthSums[6] + priorityDepthSums[8]) / (priorityCounts[6] + priorityCounts[8]);
		}
		int index = 0;
		int count = priorityCounts[10];
		int[] faces = priorityFaces[10];
		int[] depths = priority10Depths;
		// With no priority 10 faces, the walk starts on the priority 11 list.
		if (index == count) {
			count = priorityCounts[11];
			faces = priorityFaces[11];
			depths = priority11Depths;
		}
		// The lists for 10 and 11 were filled from the deepest bucket down, so their depths fall
		// as index grows. The while loops below can therefore stop at the first face that is not
		// deep enough. -1000 marks both lists as used up; bucket depths are never below 0.
		int depth = index < count ? depths[index] : -1000;
		for (int p = 0; p < 10; p++) {
			while ((p == 0 && depth > depth12) || (p == 3 && depth > depth34) || (p == 5 && depth > depth68)) {
				drawFace(faces[index++]);
				// Priority 11 faces start only after every priority 10 face is drawn, even when
				// they are deeper.
				if (index == count && faces != priorityFaces[11]) {
					index = 0;
					count = priorityCounts[11];
					faces = priorityFaces[11];
					depths = priority11Depths;
				}
				depth = index < count ? depths[index] : -1000;
			}
			int n = priorityCounts[p];
			int[] list = priorityFaces[p];
			for (int i = 0; i < n; i++) {
				drawFace(list[i]);
			}
		}
		// The priority 10 and 11 faces still left are drawn after priority 9, on top of everything
		// else.
		while (depth != -1000) {
			drawFace(faces[index++]);
			if (index == count && faces != priorityFaces[11]) {
				index = 0;
				count = priorityCounts[11];
				faces = priorityFaces[11];
				depths = priority11Depths;
			}
			depth = index < count ? depths[index] : -1000;
		}
	}

	private static final void addToBucket(int face, int depth, int buckets) {
		if (depth < 0) {
			depth = 0;
		} else if (depth >= buckets) {
			depth = buckets - 1;
		}
		int slot = depthCounts[depth];
		// A bucket holds at most 512 faces; extra faces at that depth are not drawn.
		if (slot < depthFaces[depth].length) {
			depthFaces[depth][slot] = face;
			depthCounts[depth] = slot + 1;
		}
	}

	/**
	 * Whether (x, y) lies inside the screen box of a triangle.
	 */
	private static final boolean boxContains(int x, int y, int yA, int yB, int yC, int xA, int xB, int xC) {
		if (y < yA && y < yB && y < yC) {
			return false;
		}
		if (y > yA && y > yB && y > yC) {
			return false;
		}
		if (x < xA && x < xB && x < xC) {
			return false;
		}
		// The earlier tests reject points above, below or left of all corners. This one rejects
		// points right of all corners, leaving the bounding box.
		return x <= xA || x <= xB || x <= xC;
	}

	private final void drawFace(int f) {
		if (faceNearClipped[f]) {
			drawNearClippedFace(f);
			return;
		}
		int a = triangleA[f];
		int b = triangleB[f];
		int c = triangleC[f];
		Rasterizer.clipping = faceClipped[f];
		Rasterizer.alpha = triangleAlphas == null ? 0 : triangleAlphas[f];
		// Only the low two bits choose the routine; the higher bits hold the mapping triangle
		// index.
		int type = triangleInfo == null ? 0 : triangleInfo[f] & 3;
		if (type == 0) {
			Rasterizer.drawShadedTriangle(projectedY[a], projectedY[b], projectedY[c], projectedX[a], projectedX[b], projectedX[c], shadeA[f], shadeB[f], shadeC[f]);
		} else if (type == 1) {
			// Flat faces hand the Rasterizer a palette colour, while shaded faces hand it the HSL
			// shades.
			Rasterizer.drawFlatTriangle(projectedY[a], projectedY[b], projectedY[c], projectedX[a], projectedX[b], projectedX[c], Rasterizer.palette[shadeA[f]]);
		} else {
			int t = triangleInfo[f] >> 2;
			int p = texturedP[t];
			int m = texturedM[t];
			int n = texturedN[t];
			// A flat textured face (type 3) uses shadeA's intensity for all three corners.
			int lightB = type == 2 ? shadeB[f] : shadeA[f];
			int lightC = type == 2 ? shadeC[f] : shadeA[f];
			// The texture is mapped from the view-space points of the mapping triangle. This is
			// why the view coordinates are kept for every vertex, not only the projected ones.
			Rasterizer.drawTexturedTriangle(projectedY[a], projectedY[b], projectedY[c], projectedX[a], projectedX[b], projectedX[c], shadeA[f], lightB, lightC, viewX[p], viewX[m], viewX[n], viewY[p], viewY[m], viewY[n], viewZ[p], viewZ[m], viewZ[n], triangleColors[f]);
		}
	}

	/**
	 * Draws a face with a corner behind the near plane (depth 50): each edge crossing the plane
	 * is cut there, giving a triangle or a quad drawn as two triangles.
	 */
	private final void drawNearClippedFace(int f) {
		int centreX = Rasterizer.originX;
		int centreY = Rasterizer.originY;
		int points = 0;
		int a = triangleA[f];
		int b = triangleB[f];
		int c = triangleC[f];
		int zA = viewZ[a];
		int zB = viewZ[b];
		int zC = viewZ[c];
		int[] reciprocal = Rasterizer.reciprocal;
		// The corners are visited in the order a, b, c. A corner in front of the plane is kept. A
		// corner behind it is replaced by the cut points on its edges to the corners in front. One
		// corner behind gives four points; two behind give three.
		if (zA >= 50) {
			clippedX[points] = projectedX[a];
			clippedY[points] = projectedY[a];
			clippedShade[points++] = shadeA[f];
		} else {
			int x = viewX[a];
			int y = viewY[a];
			int shade = shadeA[f];
			if (zC >= 50) {
				// step is the fraction of the edge from a to the plane, scaled by 65536 to match
				// the >> 16 below. The cut point lies on the plane, so it is projected by dividing
				// by 50.
				int step = (50 - zA) * reciprocal[zC - zA];
				clippedX[points] = centreX + (x + ((viewX[c] - x) * step >> 16) << 9) / 50;
				clippedY[points] = centreY + (y + ((viewY[c] - y) * step >> 16) << 9) / 50;
				clippedShade[points++] = shade + ((shadeC[f] - shade) * step >> 16);
			}
			if (zB >= 50) {
				int step = (50 - zA) * reciprocal[zB - zA];
				clippedX[points] = centreX + (x + ((viewX[b] - x) * step >> 16) << 9) / 50;
				clippedY[points] = centreY + (y + ((viewY[b] - y) * step >> 16) << 9) / 50;
				clippedShade[points++] = shade + ((shadeB[f] - shade) * step >> 16);
			}
		}
		if (zB >= 50) {
			clippedX[points] = projectedX[b];
			clippedY[points] = projectedY[b];
			clippedShade[points++] = shadeB[f];
		} else {
			int x = viewX[b];
			int y = viewY[b];
			int shade = shadeB[f];
			if (zA >= 50) {
				int step = (50 - zB) * reciprocal[zA - zB];
				clippedX[points] = centreX + (x + ((viewX[a] - x) * step >> 16) << 9) / 50;
				clippedY[points] = centreY + (y + ((viewY[a] - y) * step >> 16) << 9) / 50;
				clippedShade[points++] = shade + ((shadeA[f] - shade) * step >> 16);
			}
			if (zC >= 50) {
				int step = (50 - zB) * reciprocal[zC - zB];
				clippedX[points] = centreX + (x + ((viewX[c] - x) * step >> 16) << 9) / 50;
				clippedY[points] = centreY + (y + ((viewY[c] - y) * step >> 16) << 9) / 50;
				clippedShade[points++] = shade + ((shadeC[f] - shade) * step >> 16);
			}
		}
		if (zC >= 50) {
			clippedX[points] = projectedX[c];
			clippedY[points] = projectedY[c];
			clippedShade[points++] = shadeC[f];
		} else {
			int x = viewX[c];
			int y = viewY[c];
			int shade = shadeC[f];
			if (zB >= 50) {
				int step = (50 - zC) * reciprocal[zB - zC];
				clippedX[points] = centreX + (x + ((viewX[b] - x) * step >> 16) << 9) / 50;
				clippedY[points] = centreY + (y + ((viewY[b] - y) * step >> 16) << 9) / 50;
				clippedShade[points++] = shade + ((shadeB[f] - shade) * step >> 16);
			}
			if (zA >= 50) {
				int step = (50 - zC) * reciprocal[zA - zC];
				clippedX[points] = centreX + (x + ((viewX[a] - x) * step >> 16) << 9) / 50;
				clippedY[points] = centreY + (y + ((viewY[a] - y) * step >> 16) << 9) / 50;
				clippedShade[points++] = shade + ((shadeA[f] - shade) * step >> 16);
			}
		}
		// With every corner behind the plane no point is made, and nothing is drawn.
		if (points < 3) {
			return;
		}
		int x0 = clippedX[0];
		int x1 = clippedX[1];
		int x2 = clippedX[2];
		int y0 = clippedY[0];
		int y1 = clippedY[1];
		int y2 = clippedY[2];
		// This is the back-face test that drawFaces skipped, taken on the first three clipped
		// points.
		if ((x0 - x1) * (y2 - y1) - (y0 - y1) * (x2 - x1) <= 0) {
			return;
		}
		int clipRight = Rasterizer.clipWidth - 1;
		Rasterizer.clipping = x0 < 0 || x1 < 0 || x2 < 0 || x0 > clipRight || x1 > clipRight || x2 > clipRight;
		// The quad's fourth corner is drawn too, so it also decides whether the Rasterizer must
		// clip.
		if (points == 4) {
			int x3 = clippedX[3];
			if (x3 < 0 || x3 > clipRight) {
				Rasterizer.clipping = true;
			}
		}
		Rasterizer.alpha = triangleAlphas == null ? 0 : triangleAlphas[f];
		int type = triangleInfo == null ? 0 : triangleInfo[f] & 3;
		int p = 0;
		int m = 0;
		int n = 0;
		if (type >= 2) {
			int t = triangleInfo[f] >> 2;
			p = texturedP[t];
			m = texturedM[t];
			n = texturedN[t];
		}
		if (type == 0) {
			Rasterizer.drawShadedTriangle(y0, y1, y2, x0, x1, x2, clippedShade[0], clippedShade[1], clippedShade[2]);
		} else if (type == 1) {
			Rasterizer.drawFlatTriangle(y0, y1, y2, x0, x1, x2, Rasterizer.palette[shadeA[f]]);
		} else if (type == 2) {
			Rasterizer.drawTexturedTriangle(y0, y1, y2, x0, x1, x2, clippedShade[0], clippedShade[1], clippedShade[2], viewX[p], viewX[m], viewX[n], viewY[p], viewY[m], viewY[n], viewZ[p], viewZ[m], viewZ[n], triangleColors[f]);
		} else {
			// Type 3 is flat textured, so one intensity serves every corner.
			Rasterizer.drawTexturedTriangle(y0, y1, y2, x0, x1, x2, shadeA[f], shadeA[f], shadeA[f], viewX[p], viewX[m], viewX[n], viewY[p], viewY[m], viewY[n], viewZ[p], viewZ[m], viewZ[n], triangleColors[f]);
		}
		if (points == 4) {
			int x3 = clippedX[3];
			int y3 = clippedY[3];
			if (type == 0) {
				// The quad is drawn as the fan (0, 1, 2) and (0, 2, 3).
				Rasterizer.drawShadedTriangle(y0, y2, y3, x0, x2, x3, clippedShade[0], clippedShade[2], clippedShade[3]);
			} else if (type == 1) {
				Rasterizer.drawFlatTriangle(y0, y2, y3, x0, x2, x3, Rasterizer.palette[shadeA[f]]);
			} else if (type == 2) {
				Rasterizer.drawTexturedTriangle(y0, y2, y3, x0, x2, x3, clippedShade[0], clippedShade[2], clippedShade[3], viewX[p], viewX[m], viewX[n], viewY[p], viewY[m], viewY[n], viewZ[p], viewZ[m], viewZ[n], triangleColors[f]);
			} else {
				Rasterizer.drawTexturedTriangle(y0, y2, y3, x0, x2, x3, shadeA[f], shadeA[f], shadeA[f], viewX[p], viewX[m], viewX[n], viewY[p], viewY[m], viewY[n], viewZ[p], viewZ[m], viewZ[n], triangleColors[f]);
			}
		}
	}
}
