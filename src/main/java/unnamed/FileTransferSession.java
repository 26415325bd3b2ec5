package unnamed;

// ═══════════════════════════════════════════════════════════════════════════
// FileTransferSession — 文件传输会话
//
// 分块读取文件数据，打包后通过会话发送。
// ═══════════════════════════════════════════════════════════════════════════
public final class FileTransferSession extends NetworkTask
{
	// ── Constructor ──

	public FileTransferSession(Dispatcher factory, Session session, MessageHandler handler)
	{
		super(factory, session, handler);
		this.factory = factory;
		this.store = session;
		this.mode = 0;
		// record is read before this constructor sets it, so it holds whatever the superclass
		// left; only a null one is replaced and joined to the store.
		if (record == null)
		{
			record = new SettingsRecord();
			this.store.join(record);
		}
		// Slot is always 0 because mode was just set; startTime takes userId and is the first
		// field of every extended packet sent later.
		record.slot = this.mode;
		record.startTime = factory.userId;
		this.store.addHandler(this);
	}

	// ── reset ──

	@Override
	public final void reset()
	{
		super.reset();
		// Clearing the flag stops poll from sending more blocks after a reset.
		sendPending = false;
	}

	// ── sendCommand ──

	public final void sendCommand(int cmdType, int cmdId, String args, long toUin, RewindableStream configStream)
	{
		super.beginRecorded(cmdType, cmdId, args, factory.userId, toUin, configStream, 0);
	}

	// ── beginTransfer ──

	public final void beginTransfer(int cmdType, String args, long toUin, RewindableStream stream)
	{
		forceRedraw();
		connect();
		this.peerUin = toUin;
		// The record's flags are sent as the command id, unlike sendCommand, which takes cmdId
		// from the caller.
		beginRecorded(cmdType, getRecord().flags, args, factory.userId, toUin, stream, 0);
		if (cmdType == 3)
		{
			sendLogin(getRecord().startTime, getRecord().deadline, getRecord().fileName, store.getSequenceId(), getRecord().flags);
		}
		enterState(9);
	}

	// ── begin ──

	@Override
	public final void begin()
	{
		forceRedraw();
		enterState(1);
		recordResult(0);
	}

	// ── onStart ──

	@Override
	public final void start()
	{
		started = true;
		// a running video session is ended by telling the buddy (73) too
		if (!(state < 2 || state == 51) && getRecord().kind != 2)
		{
			endSession(false);
			return;
		}
		// Reached when state is below 2, state is 51, or kind is 2; only this path sends the
		// cancel query.
		endSession(true);
	}

	// ── onPacket ──

	@Override
	public final void process(Packet2 packet)
	{
		// Type 100 is ignored, type 101 is dispatched on dataType, and any other type does
		// nothing.
		switch ((int) (packet.type))
		{
			case 100:
				return;

			case 101:
				PacketHeader header = (PacketHeader) packet;
				switch ((int) (header.dataType))
				{
					case 75:
						connect();
						// The packet is cast to FileRecord, so a 101/75 packet must be one.
						setMeta2(((FileRecord) packet).size, ((FileRecord) packet).offset, ((FileRecord) packet).flags);
						setData(((FileRecord) packet).content);
						enterState(6);
						return;

					case 3:
					{
						PacketHeader response = (DefaultRsp) header;
						connect();
						// The store adopts the response's sequence before state 4 sends its reply.
						store.setSequenceId(response.sequence);
						enterState(4);
						return;
					}

					case 5:
						record.host = "\u5bf9\u65b9\u62d2\u7edd\u63a5\u53d7";
						// refused while the offer waits: 对方拒绝接收 (4); ended later by the buddy: 1
						if (state == -1)
						{
							recordResult(4);
						}
						else
						{
							enterState(3);
						}
						// The teardown runs the same way whichever result was recorded above.
						stop();
						resume();
						unregister();
						releaseRecord();
						return;

					case 0:
						getRecord().host = ((LabeledEntry) packet).label;
						enterState(51);
						return;
				}
				return;
		}
	}

	// ── onData ──

	@Override
	public final void handleData(byte[] data, int len, PacketInfo msg)
	{
		try
		{
			// Only status 1 is buffered; bytes with any other status are dropped.
			if (msg.status != 1)
			{
				return;
			}
			recvBuffer.write(data, 0, len);
			// A null result ends this call with the bytes still held in recvBuffer.
			byte[][] msgList = splitPackets(recvBuffer);
			if (msgList == null)
			{
				return;
			}
			for (int index = 0; index < msgList.length; ++index)
			{
				// Messages under 22 bytes are skipped without decoding.
				if (msgList[index].length < 22)
				{
					continue;
				}
				PacketCodec prot = new PacketCodec(iv);
				byte[] data2 = msgList[index];

				if (data2.length < 22)
				{
					continue;
				}
				DataRecord3 packet = prot.decodePacket(data2, (short) msgList[index].length);
				if (packet == null)
				{
					continue;
				}
				// packet.length selects the message kind here, not a byte count.
				switch ((int) (packet.length))
				{
					case 5:
						switch (((ShortPairMessage) (packet)).first)
						{
							case 0:
								enterState(9);
								continue;

							case 1:
							case 2:
								// Values 1 and 2 end without the cancel query; other values are
								// ignored.
								endSession(false);
								continue;
						}
						continue;

					case 1:
						setMeta2(((Route) packet).toId, ((Route) packet).fromId, ((Route) packet).toType);
						setMeta2(((Route) packet).toId, ((Route) packet).fromId, ((Route) packet).toType);
						enterState(5);
						continue;

					case 2:
						if (((ShortPair2) (packet)).first == 0)
						{
							enterState(7);
						}
						continue;

					case 3:
						if (packet.length != 3)
						{
							continue;
						}
						switch ((int) (((BaseHandler) (packet)).sourceId))
						{
							case 17:
								switch ((int) (((BaseHandler) (packet)).kind))
								{
									case 81:
										enterState(9);
										continue;

									case 87:
										enterState(12);
										continue;
								}
								continue;
						}
						continue;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	// ── onEvent ──

	@Override
	public final void onEvent(int event, String errorMsg, PacketInfo data)
	{
		// Any event on a status-1 connection ends without the cancel query; event and errorMsg are
		// not read.
		if (data.status == 1)
		{
			endSession(false);
		}
	}

	// ── sendDataChunk ──

	private void sendDataChunk()
	{
		PacketCodec prot = new PacketCodec(iv);
		long speed = getAverageRate();
		// Remainder after lastUpdate blocks, e.g. bytesSent 2500 and lastUpdate 2 give 2500 - 2000
		// = 500 bytes.
		long chunkLen = getRecord().bytesSent - getRecord().lastUpdate * 1000L;
		byte[] chunkData = new byte[(int) (chunkLen)];
		try
		{
			getRecord().config.stream.read(chunkData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		// Layout: type byte 86, 4-byte u2, 4-byte speed, then the chunk; 9 + 500 = 509 for the
		// example above.
		int packetLen = (int) (9L + chunkLen);
		byte[] chunkPacket = new byte[packetLen];
		// E.g. bytesSent 2500, speed 2 and intervalMs 1000 give 500.
		long u2 = getRecord().bytesSent - speed * getRecord().intervalMs;
		byte[] buf = chunkPacket;
		int pos = 0;
		buf[pos++] = 86;
		TextUtil.writeUnsignedInt(buf, pos, u2);
		pos += 4;
		TextUtil.writeUnsignedInt(buf, pos, speed);
		pos += 4;
		if (chunkData != null && chunkData.length > 0)
		{
			TextUtil.copyRange(buf, pos, chunkData, chunkData.length);
		}
		byte[] payload = chunkPacket;
		byte[] data2 = prot.buildExtended(getRecord().startTime, sequence, (short) 17, ackSequence, (byte) 86, (byte) 0, (byte) 0, payload, packetLen, offset, iv);
		queueMessage(sequence, data2);
		// bytesReceived is set to the full size once the last chunk is queued.
		getRecord().bytesReceived = getRecord().bytesSent;
		// Every extended packet advances both counters together; state 6 is the only sender that
		// advances sequence alone.
		sequence++;
		ackSequence++;
	}

	// ── poll ──

	@Override
	public final void poll()
	{
		super.poll();
		if (state == 1 && store.isReady())
		{
			// State moves to -1 at once so later polls do not repeat this handshake.
			state = -1;
			setKeys(store.getStatus(), store.getKeyData(), store.getExtraData());
			if (record == null || record.kind != 2)
			{
				pause();
			}
			if (getRecord().kind == 3)
			{
				sendLogin(getRecord().startTime, getRecord().deadline, getRecord().fileName, store.getSequenceId(), getRecord().flags);
			}
			sessionId = store.getSequenceId();
			PacketHeader header = null;
			header = new PacketHeader();
			header.setFields(getRecord().startTime, getRecord().deadline, (short) 1, sessionId);
			byte[] cipherKey = null;
			cipherKey = Session.getMarkerKey(getRecord().kind);
			// Without a 16-byte key for this kind, nothing is sent and state stays -1.
			if (cipherKey != null && cipherKey.length == 16)
			{
				byte[] payload = null;
				payload = Session.buildFileMessage(header, cipherKey, getRecord().fileName, getRecord().bytesSent);
				factory.sendBytes(getRecord().deadline, (short) payload.length, payload, this);
			}
		}
		if (sendPending)
		{
			long avg = getAverageRate();
			// lastUpdate counts blocks sent; once it reaches getAverageRate(), the rest goes as
			// one 86 chunk and the transfer ends.
			if (getRecord().lastUpdate >= avg)
			{
				sendPending = false;
				sendDataChunk();
				startIdleTimer();
				recordResult(6);
				releaseRecord();
				unregister();
			}
			else
			{
				PacketCodec prot = new PacketCodec(iv);
				getRecord().bytesReceived = getRecord().lastUpdate * getRecord().intervalMs;
				// 5 header bytes plus intervalMs data bytes, e.g. 1005 for an interval of 1000.
				int len = (int) (0L + 5L + getRecord().intervalMs);
				byte[] data = new byte[len];

				PacketCodec.readStreamInto(data, getRecord().lastUpdate, getRecord().config.stream, getRecord().intervalMs);
				if (len >= 0)
				{
					byte[] data2 = prot.buildExtended(getRecord().startTime, sequence, (short) 17, ackSequence, (byte) 84, (byte) 0, (byte) 0, data, len, offset, iv);
					queueMessage(sequence, data2);
					getRecord().lastUpdate += 1L;
					sequence++;
					ackSequence++;
				}
			}
		}
		RewindableStream frame = getRecord().config;
		if (state == 9 && getRecord().kind == 2 && frame.getLength() > 0L)
		{
			// a video session stays in state 9: each camera frame the UI hands over (Objects.run) goes as one 0x54 block
			getRecord().config = new RewindableStream(new byte[0]);
			byte[] data = new byte[(int) (5L + frame.getLength())];
			PacketCodec.readStreamInto(data, getRecord().lastUpdate++, frame.stream, frame.getLength());
			queueMessage(sequence, new PacketCodec(iv).buildExtended(getRecord().startTime, sequence, (short) 17, ackSequence, (byte) 84, (byte) 0, (byte) 0, data, data.length, offset, iv));
			sequence++;
			ackSequence++;
		}
		if (idleTimerActive)
		{
			idleTicks++;
			// If no command 17/87 (state 12) arrives within about 20 polls after the final chunk,
			// the session ends without the cancel query.
			if (idleTicks > 20)
			{
				sendPending = false;
				stopIdleTimer();
				endSession(false);
			}
		}
	}

	// ── onTimeout ──

	@Override
	public final void timeout()
	{
		super.timeout();
		// A timeout records 7, then ends with the cancel query.
		recordResult(7);
		endSession(true);
	}

	// ── enterState ──

	private void enterState(int newState)
	{
		// The state is stored before its action runs, so a nested call from state 9 leaves state
		// 10 or 11.
		state = newState;
		switch (newState)
		{
			case 1:
				return;

			case 0:
				return;

			case 3:
				recordResult(1);
				return;

			case 7:
				return;

			case 10:
				resume();
				sendPending = true;
				return;

			case 9:
				recordResult(3);
				try
				{
					PacketCodec prot = new PacketCodec(iv);
					byte[] nickBytes = null;
					try
					{
						nickBytes = TextUtil.encodeGb(getRecord().fileName);
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
					if (nickBytes != null)
					{
						int nickLen = nickBytes.length;
						// Marks the start so the stream can be rewound after hashing the first
						// bytesSent bytes and later read from the beginning.
						getRecord().config.mark(0);
						byte[] hash16 = HashUtils.hashStream(getRecord().config.stream, getRecord().bytesSent);
						try
						{
							getRecord().config.reset();
						}
						catch (Exception e2)
						{
							e2.printStackTrace();
						}
						byte[] nickHash = HashUtils.hash(nickBytes);
						// buffer layout: name bytes and a 0 terminator from 0, file hash at 256,
						// name hash at 272; the name must encode to under 256 bytes.
						TextUtil.copyRange(buffer, 0, nickBytes, nickLen);
						buffer[nickLen] = 0;
						TextUtil.copyBytes(buffer, 256, hash16, 0, 16);
						TextUtil.copyRange(buffer, 272, nickHash, 16);
						byte[] nickCopy = new byte[nickLen];
						TextUtil.copyBytes(nickCopy, 0, buffer, 0, nickLen);
						// 301 = 1 type byte + 4 size + 4 rate + 288 buffer + 4 trailing value.
						byte[] tmpBuf = new byte[301];
						long tmpBytesSent = getRecord().bytesSent;
						long tmpAvg = getAverageRate();
						byte[] inBuf = buffer;
						// If buffer is not 288 bytes, tmpBuf is sent as all zeros.
						if (inBuf != null && inBuf.length == 288)
						{
							long vu5 = 1000L;
							int pos = 0;
							tmpBuf[pos++] = 82;
							TextUtil.writeUnsignedInt(tmpBuf, pos, tmpBytesSent);
							pos += 4;
							TextUtil.writeUnsignedInt(tmpBuf, pos, tmpAvg);
							pos += 4;
							TextUtil.copyRange(tmpBuf, pos, inBuf, inBuf.length);
							pos += inBuf.length;
							TextUtil.writeUnsignedInt(tmpBuf, pos, vu5);
						}
						byte[] data2 = prot.buildExtended(getRecord().startTime, sequence, (short) 17, ackSequence, (byte) 82, (byte) 0, (byte) 0, tmpBuf, 301, offset, iv);
						queueMessage(sequence, data2);
						sequence++;
						ackSequence++;
					}
				}
				catch (Exception e3)
				{
					e3.printStackTrace();
				}
				{
					long spd = ((long) getAverageRate());
					// A nonzero rate sends in blocks (state 10); zero sends one chunk (state 11),
					// except kind 2, which stays in state 9.
					if (spd != 0L)
					{
						enterState(10);
					}
					else if (getRecord().kind != 2)
					{
						enterState(11);
					}
				}
				return;

			case 11:
				sendDataChunk();
				startIdleTimer();
				recordResult(6);
				releaseRecord();
				return;

			case 12:
				stopIdleTimer();
				sendPending = false;
				ackSequence = (int) 0;
				releaseRecord();
				unregister();
				endSession(false);
				return;

			case 51:
				recordResult(8);
				return;

			case 2:
			case 4:
				// States 2 and 4 send the same reply.
				sendEncrypted(key, (short) 2000, getRecord().deadline, iv);
				recordResult(2);
				return;

			case 5:
				sendSecure(getRecord().deadline, getRecord().kind, buffer2, addr, offset, iv, store.nextReceiveSequence());
				return;

			case 6:
			{
				// Only sequence advances here; ackSequence stays.
				byte[] data = new PacketCodec(iv).buildPacketA(getRecord().startTime, sequence, offset, key, iv);
				queueMessage(sequence, data);
				sequence++;
				return;
			}

			case 8:
			{
				// Body is the 0x50 type byte plus the 4-byte value 1000.
				byte[] body = new byte[0 + 5];
				{

					byte[] buf = body;
					long v = 1000L;
					int pos = 0;
					buf[pos++] = 0x50;
					TextUtil.writeUnsignedInt(buf, pos, v);
				}
				byte[] data = new PacketCodec(iv).buildExtended(getRecord().startTime, sequence, (short) 17, ackSequence, (byte) 80, (byte) 0, (byte) 0, body, 0 + 5, offset, iv);
				queueMessage(sequence, data);
				sequence++;
				ackSequence++;
				return;
			}
		}
	}

	// ── endSession ──

	private void endSession(final boolean sendCancel)
	{
		// Order: optional cancel query, stop sending, record the result, release, disconnect,
		// unregister.
		if (sendCancel)
		{
			sendQuery(getRecord().kind, getRecord().startTime, getRecord().deadline, sessionId);
		}
		stop();
		sendPending = false;
		resume();
		// Index 7 keeps its earlier result; otherwise 10 once start() has run, else 5.
		if (getRecord().index != 7)
		{
			if (started)
			{
				started = false;
				recordResult(10);
			}
			else
			{
				recordResult(5);
			}
		}
		releaseRecord();
		disconnect();
		unregister();
	}

	// ── startIdleTimer ──

	private void startIdleTimer()
	{
		idleTimerActive = true;
		idleTicks = 0;
	}

	// ── stopIdleTimer ──

	private void stopIdleTimer()
	{
		idleTimerActive = false;
		idleTicks = 0;
	}

	// ── Fields ──

	private boolean sendPending = false;
	private short sessionId = 0;
	private boolean idleTimerActive = false;
	private int idleTicks = 0;
}
