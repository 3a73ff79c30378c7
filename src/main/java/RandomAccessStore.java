/*
 * Wraps a RandomAccessFile with a byte limit. The constructor applies the limit to a file that
 * already exists, and write refuses to go past it. seek, read and write keep position equal to the
 * file pointer. After close the handle is null, so later seek, read, write or length calls throw
 * NullPointerException.
 */
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class RandomAccessStore {

	public final void seek(long position, byte unrounded) throws IOException {
		try {
			raf.seek(position);
			// write checks its limit against this field, so it must move with every raf.seek.
			this.position = position;
			if (unrounded != -10) {
				getFile(-58);
			}
		} catch (RuntimeException e) {
			throw e;
		}
	}

	public final int read(int len, int check, int offset, byte[] buffer) throws IOException {
		try {
			int count = raf.read(buffer, offset, len);
			// only advance on a positive count
			if (~count < -1) {
				position += count;
			}
			if (check != -21650) {
				raf = null;
			}
			return count;
		} catch (RuntimeException e) {
			throw e;
		}
	}

	public final void close(int check) throws IOException {
		try {
			raf.close();
			if (check != 8859) {
				limit = 65L;
			}
			raf = null;
		} catch (RuntimeException e) {
			throw e;
		}
	}

	public final File getFile(int check) {
		try {
			if (check < 6) {
				position = 8L;
			}
			return file;
		} catch (RuntimeException e) {
			throw e;
		}
	}

	public final long length(int dummy) throws IOException {
		try {
			if (dummy != -4873) {
				getFile(-8);
			}
			return raf.length();
		} catch (RuntimeException e) {
			throw e;
		}
	}

	RandomAccessStore(File file, String s, long limit)
			throws IOException {
		try {
			// -1 means no size limit
			if (limit == -1L) {
				limit = 0x7fffffffffffffffL;
			}
			// ~limit > ~file.length() means limit < file.length(), so an existing file over the
			// cap, as a refused write leaves it, is deleted before reopening (limit 100, 100-byte
			// file: kept; 102-byte file: deleted).
			if (~limit > ~file.length()) {
				file.delete();
			}
			raf = new RandomAccessFile(file, s);
			this.limit = limit;
			this.file = file;
			position = 0L;
		} catch (RuntimeException e) {
			throw e;
		}
	}

	private File file;
	private RandomAccessFile raf;
	private long position;
	private long limit;

	public final void write(int len, int offset, int check, byte[] src) throws IOException {
		try {
			// A write that would pass the limit still puts one byte at limit + 1 and then throws,
			// leaving position unchanged. This makes the file longer than the limit, so the
			// constructor deletes it on the next open. For example, with limit 100, position 98
			// and len 5, the check sees 103 > 100, and the byte lands at offset 101, giving a
			// 102-byte file.
			if (len + position > limit) {
				raf.seek(1L + limit);
				raf.write(1);
				throw new EOFException();
			}
			raf.write(src, offset, len);
			position += len;
			if (check != -30045) {
				file = null;
			}
		} catch (RuntimeException e) {
			throw e;
		}
	}
}
