/*
 * Request struct wrapping one UserProfile, written and read as the object at tag 0; equality
 * compares the profiles.
 */
package unnamed;

public final class VerifyRequest extends JceStruct {

    public UserProfile body = new UserProfile();

    public final String getClassName() {
        return "MTT.VerifyReq";
    }

    public final boolean equals(Object o) {
        VerifyRequest veq = (VerifyRequest) o;
        return body.equals(veq.body);
    }

    public final void writeTo(TlvWriter out) {
        try {
            out.writeObject(body, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void readFrom(DataInputReader in) {
        try {
            // A fresh profile is passed to readObject, whose result replaces it.
            body = new UserProfile();
            body = (UserProfile) in.readObject(body, 0, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
