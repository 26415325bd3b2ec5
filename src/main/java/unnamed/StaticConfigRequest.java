/*
 * Request struct with three ints, platform, channel and build, written as tags 0, 1 and 2 through
 * TlvWriter and read back through DataInputReader.
 */
package unnamed;

public final class StaticConfigRequest extends JceStruct {

    public int platform;
    public int channel;
    public int build;

    public StaticConfigRequest() {
        // Fields start at -1 here, while readFrom resets each one to 0 before reading.
        platform = -1;
        channel = -1;
        build = -1;
    }

    public final String getClassName() {
        return "MTT.StaticConfigReq";
    }

    public final boolean equals(Object obj) {
        StaticConfigRequest request = (StaticConfigRequest) obj;
        return JceUtil.equalInts(platform, request.platform)
                && JceUtil.equalInts(channel, request.channel)
                && JceUtil.equalInts(build, request.build);
    }

    public final void writeTo(TlvWriter out) {
        try {
            out.writeInt(platform, 0);
            out.writeInt(channel, 1);
            out.writeInt(build, 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void readFrom(DataInputReader in) {
        try {
            platform = 0;
            // The 0 assigned just before each read is passed in as the starting value; an
            // exception is printed and keeps the fields already read.
            platform = in.readInt(platform, 0, true);
            channel = 0;
            channel = in.readInt(channel, 1, true);
            build = 0;
            build = in.readInt(build, 2, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
