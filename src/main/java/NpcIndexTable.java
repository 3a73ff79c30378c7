final class NpcIndexTable {

	/** NPC the hint arrow points at (hint type 1). */
	static int hintNpc;

	/** Indexes of the NPCs in view, into Sprite2.entryTable. */
	static int[] npcIndices = new int[16384];
}
