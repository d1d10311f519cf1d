/*
 * Callbacks for a streaming decoder, with one method for each scalar value type. It also has start
 * and end events for arrays, array items, structs and faults, which carry an item count, an index
 * or a field name.
 */
package cz.obrirel.anuc.unmarschaller;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;

public interface OnFrpcUnmarschallerListener{
	void onArrayItemUnmarschallEnd(int index);
	void onStructUnmarschallEnd(String fieldName);
	void onArrayUnmarschallEnd(int index);
	void onFaulUnmarschallEnd(String fieldName);
	
	void onBinaryUnmarschall(ByteBuffer object);
	void onArrayItemUnmarschall(int index);
	void onStructUnmarschall(String fieldName);
	void onArrayUnmarschall(int itemCount);
	void onFaulUnmarschall(String fieldName);
	void onDateTimeUnmarschall(GregorianCalendar object);
	void onStringUnmarschall(String object);
	void onBooleanUnmarschall(boolean object);
	void onIntUnmarschall(long object);
	void onDoubleUnmarschall(double object);
	void onNullUnmarschall();
}
