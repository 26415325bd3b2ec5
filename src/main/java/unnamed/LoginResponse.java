/*
 * Tagged structure for a login reply: token and salt byte arrays, an int status, two vectors and a
 * nested UpdateResponse, written and read under tags 0 through 5 in that order. writeTo and
 * readFrom must keep the same tag for each field. Both methods catch and print any exception. If
 * readFrom fails, fields before the failure hold the values read, the failing field holds its
 * fresh template, and later fields keep their previous values.
 */
package unnamed;

import java.util.Vector;

public final class LoginResponse extends JceStruct 
{
	public byte[] token;
	public byte[] salt;
	private int status;
	public Vector servers;
	private Vector friends;
	private UpdateResponse profile;
	
	public LoginResponse() 
	{
		token = new byte[1];
		salt = new byte[1];
		status = 0;
		servers = new Vector();
		friends = new Vector();
		profile = new UpdateResponse();
	}
	
	public final String getClassName() 
	{
		// Fixed type name that this struct reports for itself.
		return "MTT.LoginRsp";
	}
	
	public final boolean equals(Object o) 
	{
		LoginResponse r = (LoginResponse) o;
		boolean result = token.equals(r.token) && salt.equals(r.salt) && JceUtil.equalInts(status, r.status) && servers.equals(r.servers) && friends.equals(r.friends) && profile.equals(r.profile);
		return result;
	}
	
	public final void writeTo(TlvWriter os)
	{
		try
		{
			os.writeBytes(token, 0);
			os.writeBytes(salt, 1);
			// The int status goes out under tag 2, between the two byte arrays and the two
			// vectors.
			os.writeInt(status, 2);
			os.writeVector(servers, 3);
			os.writeVector(friends, 4);
			os.writeStruct(profile, 5);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void readFrom(DataInputReader is)
	{
		try 
		{
			token = new byte[1];
			token[0] = (byte)0;
			token = is.readBytes(0, true);
			salt = new byte[1];
			salt[0] = (byte)0;
			salt = is.readBytes(1, true);
			status = 0;
			// The current status of 0 is passed in along with tag 2 and the required flag, and the
			// result replaces it.
			status = is.readInt(status, 2, true);
			servers = new Vector();
			// readObject receives this one-element vector as its template argument, and its return
			// value replaces the field. friends is read the same way under tag 4.
			servers.addElement("");
			servers = (Vector)is.readObject(servers, 3, true);
			friends = new Vector();
			friends.addElement("");
			friends = (Vector)is.readObject(friends, 4, true);
			profile = new UpdateResponse();
			// The nested profile is read last under tag 5 from a fresh UpdateResponse template,
			// matching the order writeTo uses.
			profile = (UpdateResponse)is.readObject(profile, 5, true);
		}
		catch (Exception e)
		{
            e.printStackTrace();
        }
    }
}
