/*
 * Objects that report a type id and save or load themselves on data streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 带有流序列化功能的接口
 * 
 *
 */
public interface Persistable {
	
	int getTypeId();

	void write(DataOutputStream out) throws IOException;

	void read(DataInputStream in) throws IOException;
	
}
