/*
 * Wraps one RMS record store in which every record begins with a type byte from 0 to 17. The class
 * is its own RecordFilter: each operation sets recordType, and matches compares each record's
 * first byte with it, so enumerations yield only records of that type. saveRecord overwrites the
 * first record of a type or adds one, and readFirstRecord returns a stream positioned after the
 * type byte. open must be called before reads and writes; the shared recordType and enumeration
 * fields allow only one operation at a time.
 */
package de.ixmevo.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStorage implements RecordFilter {

	/**
	 * Null when the store is closed or was never opened; getSize and getSizeAvailable then return
	 * -1.
	 */
	RecordStore store=null;
	private int recordType=-1;
	private static String storeName="Ebay-J2ME-Client";
	private RecordEnumeration enumeration=null;
	/**
	 * Stream handed out by readFirstRecord; it is closed and dropped on the next call.
	 */
	private DataInputStream im=null;
	private byte[] currentRecord=null;


	public int getSize() {

		if(store==null)
			return -1;

		try {
			return store.getSize();
		} catch(RecordStoreNotOpenException e) {
			return -1;
		}
	}

	public int getSizeAvailable() {

		if(store==null)
			return -1;

		try {
			return store.getSizeAvailable();
		} catch(RecordStoreNotOpenException e) {
			return -1;
		}
	}

	/**
	 * writeable is passed as the create-if-missing flag of openRecordStore. On failure, store is
	 * reset to null before the error is rethrown.
	 */
	public void open(boolean writeable) throws Throwable {

		try {
			store=RecordStore.openRecordStore(storeName,writeable);
		} catch(Throwable t) {
			store=null;
			throw t;
		}
	}

	public void close() throws Throwable {

		if(store!=null)
			try {
				store.closeRecordStore();
				store=null;
			} catch(Throwable t) {
				throw t;
			}
	}

	public void deleteRecords(byte type) throws Throwable {

		if(!isValidType(type))
			return;

		recordType=type;
		try {

			// keepUpdated is true, so the enumeration follows the deletions made while iterating.
			enumeration=store.enumerateRecords(this,null,true);
			while(enumeration.hasNextElement())
				store.deleteRecord(enumeration.nextRecordId());

		} catch(Throwable t) {
			throw t;
		} finally {
			enumeration.destroy();
			enumeration=null;
		}
	}

	/**
	 * Accepts exactly the types 0 through 17.
	 */
	private boolean isValidType(byte type) {

		if(type!=0 &&
				type!=1 &&
				type!=2 &&
				type!=3 &&
				type!=5 &&
				type!=4 &&
				type!=6 &&
				type!=7 &&
				type!=8 &&
				type!=9 &&
				type!=10 &&
				type!=11 &&
				type!=12 &&
				type!=13 &&
				type!=15 &&
				type!=16 &&
				type!=14 &&
				type!=17)
			return false;

		return true;
	}

	/**
	 * Returns null when the type is invalid, the store is closed or no record matches. Read errors
	 * are swallowed.
	 */
	public DataInputStream readFirstRecord(byte type) throws Throwable {

		if(!isValidType(type))
			return null;

		if(store==null)
			return null;

		if(im!=null)
			try {
				im.close();
			} catch(Throwable t) {
			} finally  {
				im=null;
			}

		currentRecord=null;
		recordType=type;
		try {

			enumeration=store.enumerateRecords(this,null,true);
			if(enumeration.hasNextElement())
				currentRecord=enumeration.nextRecord();

			if(currentRecord!=null) {
				im=new DataInputStream(new ByteArrayInputStream(currentRecord));
				im.readByte();
			} else
				im=null;

		} catch(Throwable t) {
			// Read errors are ignored; whatever stream was opened is returned
		} finally  {
			enumeration.destroy();
			enumeration=null;
		}

		return im;
	}

	/**
	 * Writes the type byte, then only the low 8 bits of val, so 300 is stored as 44.
	 */
	public ByteArrayOutputStream createRecordWithValue(int val,byte type) {

		if(!isValidType(type))
			return null;

		ByteArrayOutputStream os=createRecord(type);
		os.write((byte)val);
		return os;
	}

	/**
	 * The leading type byte is what matches later filters on.
	 */
	public ByteArrayOutputStream createRecord(byte type) {

		if(!isValidType(type))
			return null;

		ByteArrayOutputStream os=new ByteArrayOutputStream();
		os.write(type);
		return os;
	}

	/**
	 * Errors are ignored; store is set to null only when the deletion succeeds.
	 */
	public void deleteStore() {

		try {
			RecordStore.deleteRecordStore(storeName);
			store=null;
		} catch(Throwable t) {
		}
	}

	public boolean matches(byte[] candidateData) {

		return candidateData[0]==recordType;
	}

	/**
	 * data[0] should equal type, as createRecord writes it, because later lookups filter on
	 * data[0]. Overwriting the first match keeps one record per type.
	 */
	public void saveRecord(byte[] data,byte type) throws Throwable {

		if(store==null)
			return;

		if(!isValidType(type))
			return;

		recordType=type;
		try {

			// A plain Exception signals that the store has too little free space for data.
			if(store.getSizeAvailable()<data.length)
				throw new Exception();

			enumeration=store.enumerateRecords(this,null,true);
			if(enumeration.hasNextElement())
				store.setRecord(enumeration.nextRecordId(),data,0,data.length);
			else
				store.addRecord(data,0,data.length);

		} catch(Throwable t) {
			throw t;
		} finally {
			if(enumeration!=null) enumeration.destroy();
			enumeration=null;
		}
	}
}
