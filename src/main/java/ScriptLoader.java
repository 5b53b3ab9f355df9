/*
 * Reads the script packages for one requested id from /SPackage.dat and builds a ScriptInterpreter
 * for each. It fills the interpreter's shared string, int and short pools and passes the world
 * config and actor data to GameEngine. updatePackages then drives the packages, once per call. A
 * header[0] value of 0 marks the start package and 1 marks a package that runs on every update.
 * updatePackages needs packages and activeIndices as set by loadScript.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Script loader and package manager class
 */
public final class ScriptLoader {
	static final int EVENT_COUNT = 300;
	/**
	 * 300 flag bytes; clearEvents sets every one back to 0.
	 */
	static byte[] events = new byte[EVENT_COUNT];
	static int tempValue = 0;
	static ScriptInterpreter[] packages;
	/**
	 * Index of the package whose header type is 0, or -1 when there is none, in which case
	 * isPackageDone reports true.
	 */
	static int startPackage = -1;
	/**
	 * Indices of the type-1 packages, in file order.
	 */
	static byte[] activeIndices;
	static boolean ready = true;
	public static int[] ranks;
	static int activePackage = -1;

	public static void clearPackages() {
		activeIndices = null;
		packages = null;
	}

	public static void clearEvents() {
		for (int i = 0; i < events.length; i++) {
			events[i] = 0;
		}
	}

	/**
	 * While ScriptInterpreter.pauseTicks is positive, each call only counts it down and runs
	 * nothing, which delays execution by that many calls.
	 */
	public static void updatePackages() {
		if (ScriptInterpreter.pauseTicks > 0) {
			ScriptInterpreter.pauseTicks--;
			return;
		}

		// Reset on each call, so a package that was triggered before no longer blocks the others
		// once it stops being triggered.
		activePackage = -1;
		// The first triggered package found runs alone and blocks the others. Only when none is
		// triggered do all active packages run.
		for (int i = 0; i < activeIndices.length; i++) {
			if (packages[activeIndices[i]].triggered) {
				activePackage = activeIndices[i];
				break;
			}
		}

		if (activePackage == -1) {
			for (int i = 0; i < activeIndices.length; i++) {
				packages[activeIndices[i]].runPending();
			}
		} else {
			packages[activePackage].runPending();
		}
	}

	public static boolean isPackageDone() {
		if (startPackage == -1) {
			return true;
		} else {
			return packages[startPackage].hasNoMoreCommands();
		}
	}

	public static void loadScript(int scriptId) throws Exception {
		ready = true;
		// Reset before any reading, so after an early return updatePackages loops over nothing.
		activeIndices = new byte[0];
		startPackage = -1;
		ScriptInterpreter.resetAll();

		InputStream inputStream = ScriptLoader.class.getResourceAsStream("/SPackage.dat");
		if (inputStream == null) {
			System.out.println("loadScript : 'SPackage.dat' not found !!!");
			return;
		}

		DataInputStream dis = new DataInputStream(inputStream);

		// The file starts with a two-byte char marker, which readChar reads.
		if (dis.readChar() != 'a') {
			System.out.println("loadScript : 'SPackage.dat' is not a right file !!!");
			dis.close();
			return;
		}

		// The index is a count followed by (id, size) pairs of shorts. The records follow it back
		// to back in the same order.
		short recordCount = dis.readShort();
		short[] recordIds = new short[recordCount];
		short[] recordSizes = new short[recordCount];

		for (int i = 0; i < recordCount; i++) {
			recordIds[i] = dis.readShort();
			recordSizes[i] = dis.readShort();
		}

		int selectedRecord = -1;
		for (int i = 0; i < recordIds.length; i++) {
			if (recordIds[i] == scriptId) {
				selectedRecord = i;
				break;
			}
		}

		if (selectedRecord == -1) {
			System.out.println("loadScript :the file of this gameRank is not find!");
			dis.close();
			return;
		}

		// Adds up the sizes of the earlier records; for example, two records of 100 and 250 bytes
		// give a skip of 350.
		long skipOffset = 0L;
		for (int i = 0; i < selectedRecord; i++) {
			skipOffset += recordSizes[i];
		}
		dis.skipBytes((int) skipOffset);

		int size1 = 0;

		// Each record holds, in order: world config, actors, packages, string pool, int pool and
		// short-array pool, each with a short count in front.
		short configSize = dis.readShort();
		short[] worldConfig = new short[configSize];
		for (int i = 0; i < configSize; i++) {
			worldConfig[i] = dis.readShort();
		}

		short actorCount = dis.readShort();
		short[][] actorData = new short[actorCount][];
		for (int i = 0; i < actorData.length; i++) {
			actorData[i] = new short[dis.readShort()];
			for (int j = 0; j < actorData[i].length; j++) {
				actorData[i][j] = dis.readShort();
			}
		}

		Vector vec = new Vector();

		short packageCount = dis.readShort();
		packages = new ScriptInterpreter[packageCount];
		for (int i = 0; i < packageCount; i++) {
			packages[i] = new ScriptInterpreter();

			// Each package is a header of shorts followed by a command table of short arrays, each
			// with its length in front.
			short headerSize = dis.readShort();
			packages[i].header = new short[headerSize];
			for (int j = 0; j < packages[i].header.length; j++) {
				packages[i].header[j] = dis.readShort();
			}

			short commandCount = dis.readShort();
			short[][] commandTable = new short[commandCount][];
			for (int j = 0; j < commandCount; j++) {
				short paramCount = dis.readShort();
				commandTable[j] = new short[paramCount];
				for (int k = 0; k < paramCount; k++) {
					commandTable[j][k] = dis.readShort();
				}
			}
			packages[i].loadCommands(commandTable);

			// If several packages have type 0, the last one becomes startPackage. Types other than
			// 0 and 1 are neither start nor active.
			switch (ScriptInterpreter.intOf(packages[i].header[0])) {
			case 0:
				startPackage = i;
				break;

			case 1:
				vec.addElement(new StringBuffer().append("").append(i).toString());
				break;
			}
		}

		// With no type-1 package, activeIndices stays the empty array set above.
		if (!vec.isEmpty()) {
			activeIndices = new byte[vec.size()];
			for (int i = 0; i < activeIndices.length; i++) {
				activeIndices[i] = Byte.parseByte(vec.elementAt(i).toString());
			}
		}

		short stringCount = dis.readShort();
		ScriptInterpreter.stringPool = new String[stringCount];
		for (int i = 0; i < stringCount; i++) {
			// Each string is a short byte length followed by that many UTF-8 bytes; readFully
			// reads all of them or throws.
			byte[] bytes = new byte[dis.readShort()];
			dis.readFully(bytes);
			ScriptInterpreter.stringPool[i] = new String(bytes, "UTF-8");
		}

		short intCount = dis.readShort();
		ScriptInterpreter.intPool = new int[intCount];
		for (int i = 0; i < intCount; i++) {
			ScriptInterpreter.intPool[i] = dis.readInt();
		}

		short shortArrayCount = dis.readShort();
		ScriptInterpreter.shortPool = new short[shortArrayCount][];
		for (int i = 0; i < shortArrayCount; i++) {
			short length = dis.readShort();
			ScriptInterpreter.shortPool[i] = new short[length];
			for (int j = 0; j < length; j++) {
				ScriptInterpreter.shortPool[i][j] = dis.readShort();
			}
		}

		// The world config and actors are applied only after all pools have been read, so the
		// setup code can already use the pools.
		GameEngine.mapView.loadConfig(worldConfig);
		GameEngine.loadActors(actorData);

		short[][] freeMemory = null;

		// Every package finishes parsing its header only after all NPCs have been loaded.
		for (int i = 0; i < packages.length; i++) {
			packages[i].finishParse();
		}

		dis.close();
		inputStream.close();
	}

	/**
	 * Copies the whole resource into memory in 2048-byte chunks and decodes it as UTF-8. Any
	 * exception, including the one caused by a missing resource (getResourceAsStream returns
	 * null), is printed and null is returned.
	 */
	static String readResource(String path) {
		InputStream inputStream = ScriptLoader.class.getResourceAsStream(path);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		String content = null;
		byte[] buffer = new byte[2048];
		try {
			int bytesRead;
			// Stops when read returns -1 at the end of the stream.
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				dos.write(buffer, 0, bytesRead);
			}
			content = new String(bos.toByteArray(), "UTF-8");
			inputStream.close();
			dos.close();
			bos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return content;
	}
}
