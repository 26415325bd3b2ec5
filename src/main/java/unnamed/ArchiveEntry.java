/*
 * Plain Packet2 subclass whose public fields callers fill and read directly, with no behavior.
 */
package unnamed;

public final class ArchiveEntry extends Packet2 {
	 public byte type;
	 public short id;
	 public byte flags;
	 public long size;
	 public byte[] payload;
	 public long[] timestamps;
	 public byte[][] blocks;
	 public byte action;
	 public short seq;
	 public long[] ids;
	 public byte[][] data;
	 public long targetId;
}
