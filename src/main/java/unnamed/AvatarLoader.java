/*
 * keeps the signed-in user's profile view, nickname, avatar and a capped counter in step with the
 * server. Incoming packets reach onPacket, which routes them by opcode and subcode into login
 * handling, nickname results, avatar triggers and image-file requests. HTTP requests go out
 * through the transport given to setListener, and their responses come back to onPairAdded, which
 * checks and stores the image. pendingIndex, indexChanged and lastFileId are shared by these paths
 * and decide how a fetched image is stored. pollTick sends presence only after clearFirstRun has
 * run, and resetState silences it again
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class AvatarLoader
        implements PairListener, PacketListener
{
    /**
     * profile from the last handleLogin; while this is null getProfileView builds a new view on
     * every call
     */
    private ProfileUpdate account = null;
    private SessionInfo profileView = null;
    /**
     * while true pollTick sends nothing; cleared by clearFirstRun or getProfileView and set again
     * by resetState
     */
    private boolean firstRun = true;
    /**
     * counts pollTick calls made after firstRun is cleared; presence goes out whenever it is a
     * multiple of 10
     */
    private int retryCount = 0;
    /**
     * carries every HTTP request and must be set through setListener before requestAvatar runs or
     * an image packet arrives
     */
    private ServerConfig transport = null;
    /**
     * first server id of the latest accepted image packet; stored with an image unless
     * indexChanged is set, and zeroed by requestAvatar
     */
    private long lastFileId = 0L;
    private String nickname = "";
    /**
     * -1 when no avatar index is waiting; passed to markIndex once an image is stored
     */
    private short pendingIndex = -1;
    /**
     * when set, the next fetched image is stored with id 0 instead of lastFileId; cleared on that
     * store and by sendHandshake
     */
    private boolean indexChanged = false;
    /**
     * limit and counter are capped at 99 by setLimit and packet 142, but setCounter writes counter
     * uncapped
     */
    private long limit;
    private long counter;

    /**
     * sends one-element parallel arrays of type 1, the user id and flag 1; clearing indexChanged
     * first means a later image is stored with lastFileId rather than as the pending index
     */
    public final void sendHandshake()
    {
        byte[] types = new byte[1];
        long[] ids = new long[1];
        byte[] flags = new byte[1];
        indexChanged = false;
        types[0] = 1;
        flags[0] = 1;
        ids[0] = AppEngine.getUserId();
        AppEngine.dispatcher.sendRequest(types, ids, flags, this);
    }

    /**
     * runs for a kind 2 or 3 profile update about the user itself; synchronized with
     * getProfileView because both replace profileView
     */
    private synchronized void handleLogin(ProfileUpdate profile)
    {
        // read before resetState so the branch reflects the session state on arrival
        boolean offline = !AppEngine.session.isOnline();
        this.resetState();
        if(offline)
        {
            AppEngine.dispatcher.requestRoster(new long[]
                                               {
                AppEngine.session.getSelfId()
            }, new long[]
                                               {
                AppEngine.session.getSessionId()
            }, this);
            // a different index marks the avatar for fetching once a matching 114 packet arrives
            if(AppEngine.session.getIndex() != profile.index)
            {
                this.indexChanged = true;
            }

            // the index moves into pendingIndex and the profile keeps -1 while that avatar is
            // outstanding
            this.pendingIndex = profile.index;
            profile.index = -1;
            AppEngine.dispatcher.sendCommand((byte) 2, (short) 0, AppEngine.getUserId(), this);
        }

        // runs whether or not the session was online: the own-id subscription is dropped and
        // renewed before the profile is stored
        AppEngine.dispatcher.unregister(new long[]
                                        {
            AppEngine.session.getSelfId()
        }, this);
        AppEngine.dispatcher.subscribe(AppEngine.session.getSelfId(), this);
        this.account = profile;
        AppEngine.session.setProfile(profile);
        // the first login builds the view from the root item; later ones update it in place so
        // holders of the view keep the same object
        if(this.profileView == null)
        {
            ChannelItem root = AppEngine.session.getRootItem();
            this.profileView = new SessionInfo(root, profile);
        }
        else
        {
            this.profileView.updateFrom(profile);
        }

        // onReady is called before onStart
        AppEngine.primaryHandler.onReady();
        AppEngine.primaryHandler.onStart();
    }

    public final void sendStatus(short status)
    {
        AppEngine.dispatcher.sendShort(status, this);
    }

    public final void requestUpdate()
    {
        AppEngine.dispatcher.updateNickname(this.profileView.name, this);
    }

    public final void setNickname(String nickname)
    {
        this.nickname = nickname;
        AppEngine.dispatcher.updateNickname(nickname, this);
    }

    /**
     * with no login yet it clears firstRun, which lets pollTick start, and builds a view with no
     * profile
     */
    public final synchronized SessionInfo getProfileView()
    {
        if(this.profileView == null || this.account == null)
        {
            this.clearFirstRun();
            this.profileView = new SessionInfo(AppEngine.session.getRootItem(), (ProfileUpdate) null);
        }

        return this.profileView;
    }

    public final void clearFirstRun()
    {
        if(this.firstRun)
        {
            this.firstRun = false;
        }

    }

    /**
     * stops pollTick until clearFirstRun runs and restarts its count, so the first presence after
     * that goes out at once
     */
    private void resetState()
    {
        this.firstRun = true;
        this.retryCount = 0;
    }

    /**
     * with firstRun cleared, presence goes out on calls 1, 11, 21 and so on, with status 2 while
     * the session is online and 3 otherwise
     */
    public final void pollTick()
    {
        if(!this.firstRun)
        {
            if(this.retryCount % 10 == 0)
            {
                AppEngine.dispatcher.sendPresence(AppEngine.session.getSelfId(), AppEngine.session.isOnline() ? (short) 2 : (short) 3, this);
            }

            ++this.retryCount;
        }

    }

    /**
     * clears profile and avatar state but keeps firstRun, retryCount, nickname and transport
     */
    protected final void resetFields()
    {
        this.profileView = null;
        this.account = null;
        this.pendingIndex = -1;
        this.lastFileId = 0L;
        this.indexChanged = false;
        this.limit = 0L;
        this.counter = 0L;
    }

    protected final void restart()
    {
        this.resetState();
    }

    public final void onPacket(Packet2 packet)
    {
        // subcode 1 marks an error report; it is passed on with its opcode and body and never
        // reaches the opcode switch
        if(packet.subcode == 1)
        {
            RecentBuddyCache.reportErrorWithText(packet.opcode, packet.body);
            return;
        }

        // every branch returns, so each packet is handled by at most one case
        switch(packet.opcode)
        {
            case 87:
                return;
            case 90:
                switch(packet.subcode)
                {
                    case 0:
                        // each cast relies on packets of this opcode and subcode being of that
                        // class, or a ClassCastException propagates
                        ProfileUpdate update = (ProfileUpdate) packet;
                        switch(update.kind)
                        {
                            case 1:
                                return;
                            case 2:
                            case 3:
                                // updates about other users are ignored
                                if(update.userId == AppEngine.session.getSelfId())
                                {
                                    this.handleLogin(update);
                                    return;
                                }

                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 106:
                switch(packet.subcode)
                {
                    case 0:
                        KeyTable table = (KeyTable) packet;
                        switch(table.kind)
                        {
                            case 1:
                                boolean accepted;
                                // result 0 accepts the nickname last given to setNickname and
                                // stores it with value 0; setBusy receives whether it was accepted
                                if(table.result == 0)
                                {
                                    accepted = true;
                                    AppEngine.session.storeNickname(this.nickname, 0L);
                                }
                                else
                                {
                                    accepted = false;
                                }

                                AppEngine.primaryHandler.setBusy(accepted);
                                return;
                            case 3:
                                long[] userIds = table.keysA;
                                long[] values = table.keysB;
                                String[] names = table.labels;
                                // the three arrays are parallel; only the first entry is used, and
                                // only when it is the user's own id
                                if(userIds.length == values.length && userIds.length == names.length && userIds.length > 0
                                        && userIds[0] == AppEngine.session.getSelfId())
                                {
                                    if(this.profileView != null)
                                    {
                                        this.profileView.name = names[0];
                                    }

                                    AppEngine.session.storeNickname(names[0], values[0]);
                                }

                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 114:
                ArchiveEntry entry = (ArchiveEntry) packet;
                if(entry.type == 2)
                {
                    // bit 12 of the payload leads to a new handshake instead of the avatar fetch
                    if(ChannelItem.isBitSet(entry.payload, (byte) 12))
                    {
                        this.sendHandshake();
                        return;
                    }

                    // otherwise an index left pending by handleLogin or requestAvatar is fetched
                    // now
                    if(this.indexChanged)
                    {
                        this.requestAvatar(this.pendingIndex);
                    }
                }

                return;
            case 130:
                ImageMessage image = (ImageMessage) packet;
                // only a successful packet whose first server id is newer than the session's last
                // message id is used
                if(image.status == 0 && image.count > 0 && image.serverIds != null && image.serverIds.length > 0
                        && image.serverIds[0] > AppEngine.session.getLastMessageId())
                {
                    // set before the remaining checks, so it changes even when no request follows
                    this.lastFileId = image.serverIds[0];
                    if(image.address > 0L && image.targetIds != null && image.targetIds.length > 0 && image.count > 0)
                    {
                        if(AppEngine.isValidId(image.targetIds[0]))
                        {
                            try
                            {
                                // the server address arrives packed into a long, one octet per byte
                                long address = image.address;
                                StringBuffer host = new StringBuffer(16);

                                for(int octet = 3; octet >= 0; octet--)
                                {
                                    host.append(address % 256L);
                                    address /= 256L;
                                    if(octet != 0)
                                    {
                                        host.append('.');
                                    }
                                }

                                String hostText;
                                // the first image type must index typeNames, otherwise no request
                                // is made
                                if(image.imageTypes == null || image.imageTypes.length == 0
                                        || image.imageTypes[0] < 0 || image.imageTypes[0] >= ImageMessage.typeNames.length)
                                {
                                    return;
                                }

                                if((hostText = host.toString()) != null && hostText.length() != 0)
                                {
                                    String url = (new StringBuffer("http://")).append(hostText).append(":80/GetFile").toString();
                                    // the form names the user as source, the first target id as
                                    // destination, the source image type, and PNG as the wanted
                                    // type
                                    StringBuffer form;
                                    (form = new StringBuffer()).append("VERSION=").append(1).append("&SRCUSERTYPE=").append(1).append("&SRCUIN=").append(AppEngine.session.getSelfId()).append("&DSTUSERTYPE=").append(1).append("&DSTUIN=").append(image.targetIds[0]).append("&IMAGETYPE=").append(1).append("&SIGNSTRING=").append(image.signature).append("&SRC-IMAGE-TYPE=").append(ImageMessage.typeNames[image.imageTypes[0]]).append("&TO-IMAGE-TYPE=").append("PNG");
                                    byte[] body = TextUtil.encodeUtf8(form.toString());
                                    HttpRequest request;
                                    (request = new HttpRequest(url, body, this, true)).setMethod("POST");
                                    // the length is the UTF-8 byte count, which differs from the
                                    // character count for non-ASCII text
                                    request.setHeader("Content-Length", (new StringBuffer()).append(body.length).toString());
                                    request.setHeader("Content-Type", "application/x-www-form-urlencoded");
                                    this.transport.send(request);
                                }

                                return;
                            }
                            catch(Exception e)
                            {
                                // any failure while building or sending is printed and the packet
                                // is dropped
                                e.printStackTrace();
                            }
                        }

                        return;
                    }
                }

                return;
            case 131:
                switch(packet.subcode)
                {
                    case 0:
                        ExtendedRecord record = (ExtendedRecord) packet;
                        if(record.ids == null || record.ids.length == 0)
                        {
                            return;
                        }

                        long contactId = record.levels[0];
                        AppEngine.session.removeContact(contactId);
                        return;
                    default:
                        return;
                }
            case 142:
                StatsEvent stats = (StatsEvent) packet;
                if(stats.values != null && stats.values.length > 0)
                {
                    // capped at 99, so a value of 150 stores 99
                    this.counter = Math.min(stats.values[0], 99L);
                }

                return;
            default:
                return;
        }
    }

    public static boolean isOnline()
    {
        return AppEngine.session.getRecordCount() > 0L;
    }

    /**
     * negative indexes are ignored. Images come three per file: index 7 requests file 7 / 3 + 1 =
     * 3, index 0 requests file 1. The URL prefix is a stored string, and indexChanged makes the
     * response be stored with id 0
     */
    public final void requestAvatar(short index)
    {
        if(index >= 0)
        {
            this.pendingIndex = index;
            this.indexChanged = true;
            HttpRequest request;
            (request = new HttpRequest((new StringBuffer(String.valueOf(ResourceRegistry.getStoredString((byte) 42)))).append(this.pendingIndex / 3 + 1).append(".png").toString(), (byte[])null, this, true)).setMethod("GET");
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            this.transport.send(request);
            this.lastFileId = 0L;
        }
    }

    /**
     * handles every HTTP response this class sends; with no body, or before the user state is
     * ready, the response is dropped
     */
    public final void onPairAdded(HttpRequest req, HttpRequest resp)
    {
        byte[] data;
        if((data = resp.getBody()) == null)
        {
            return;
        }
        else if(!AppEngine.userState.isReady())
        {
            return;
        }
        else
        {
            // a four-byte body is never an image
            if(data.length == 4)
            {
                switch((int) TextUtil.readUnsignedInt(data, 0))
                {
                    case 10000:
                    case 10001:
                    case 10002:
                    case 10003:
                    case 10004:
                        return;
                    default:
                        return;
                }
            }

            try
            {
                // decoding only checks the data; a body that is not an image throws, is printed,
                // and nothing is stored
                Image.createImage(data, 0, data.length);
                // a response to requestAvatar is stored with id 0 and one to an image packet with
                // lastFileId
                if(this.indexChanged)
                {
                    AppEngine.session.storeAvatar(data, 0L);
                    this.indexChanged = false;
                }
                else
                {
                    AppEngine.session.storeAvatar(data, this.lastFileId);
                }

                // markIndex receives -1 when no index was pending
                AppEngine.session.markIndex(this.pendingIndex);
                this.pendingIndex = -1;
                AppEngine.primaryHandler.onStart();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return;
        }
    }

    public final void setListener(ServerConfig transport)
    {
        this.transport = transport;
    }

    public final void onPairRemoved(HttpRequest request, HttpRequest response)
    {
    }

    /**
     * accepts every response whatever its code
     */
    public final boolean isPairValid(HttpRequest request, HttpRequest response, int code)
    {
        return true;
    }

    public final void sendData(byte[] data)
    {
        AppEngine.dispatcher.sendBytes(data, this);
    }

    public final long getCounter()
    {
        return this.counter;
    }

    public final void setCounter(long value)
    {
        this.counter = value;
    }

    public final long getLimit()
    {
        return this.limit;
    }

    /**
     * values above 99 become 99; lower values, negatives included, pass unchanged
     */
    public final void setLimit(long value)
    {
        this.limit = Math.min(value, 99L);
    }

    public final void apply(byte[] settings)
    {
        this.sendData(settings);
    }

    public final void updateUser(long value)
    {
        this.setLimit(value);
    }

    public final void reset()
    {
        this.restart();
    }
}
