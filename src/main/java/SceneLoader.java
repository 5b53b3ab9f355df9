import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

/** @file 씬 스크립트(/scene/*.s)를 로드하고 페이지 객체들을 관리한다. */
public final class SceneLoader {

	/** events 크기. */
	static final int EVENT_COUNT = 300;

	/** 플래그 버퍼. */
	static byte[] events = new byte[EVENT_COUNT];
	static int loadedPageCount;
	/** 로드된 페이지 객체들. */
	static Callback[] objects;
	/** 시작 페이지 인덱스 (없으면 -1). */
	static int startIndex = -1;
	/** 현재 활성 페이지 (없으면 -1). */
	static int currentIndex = -1;
	/** 로드 시 true 로 설정된다. */
	static boolean ready = true;
	/** 매 프레임 갱신되는 페이지 인덱스 목록. */
	static byte[] sideIndices;
	public static int[] values;


	/** 로드된 페이지 정보를 해제한다. */
	public static void reset() {
		sideIndices = null;
		objects = null;
	}

	/** events 를 모두 0으로 초기화한다. */
	public static void clearEvents() {
		for (int i = 0; i < events.length; i++) {
			events[i] = 0;
		}
	}

	/** 페이지들을 업데이트한다. 활성 페이지가 있으면 그 페이지만 갱신하며, 대기 틱이 있으면 감소만 한다. */
	public static void updateAll() {
		// While pauseTicks is positive no page updates, so a value of 3 skips three frames.
		if (Callback.pauseTicks > 0) {
			Callback.pauseTicks--;
			return;
		}
		// The first active side page in load order is the only one updated; with none active,
		// every side page updates.
		currentIndex = -1;
		int i = 0;
		// sideIndices stays null when the scene had no kind-1 page, so this loop needs at least
		// one.
		for (; i < sideIndices.length; i++) {
			if (objects[sideIndices[i]].active) {
				currentIndex = sideIndices[i];
				break;
			}
		}
		if (currentIndex == -1) {
			for (i = 0; i < sideIndices.length; i++) {
				objects[sideIndices[i]].update();
			}
		} else {
			objects[currentIndex].update();
		}
	}

	/** 시작 페이지가 끝났거나 없으면 true 를 반환한다. @return 완료 여부. */
	public static boolean isStartDone() {
		// A scene without a kind-0 page counts as done.
		if (startIndex == -1) {
			return true;
		}
		return objects[startIndex].isDone();
	}

	/** 지정 ID 의 씬을 로드하여 objects[] 를 채운다. 레이아웃: [설정][맵][페이지들][문자열][정수][테이블]. @param id 씬 ID. @throws Exception */
	public static void loadScene(int id) throws Exception {
		ready = true;
		sideIndices = null;
		startIndex = -1;
		Callback.clearAll();
		InputStream in = "".getClass()
				.getResourceAsStream(new StringBuffer().append("/scene/").append(id).append(".s").toString());
		if (in == null) {
			System.out.println("loadScript : 'SPackage.dat' not found !!!");
			// Returns with sideIndices null and startIndex -1, while objects keeps its previous
			// pages.
			return;
		}
		DataInputStream dis = new DataInputStream(in);

		int size = 0;
		int size2;
		short[] worldConfig;
		short[][] mapData;

		// world config
		size = dis.readShort();
		// Every count is a signed short; a value above 32767 reads negative and array creation
		// throws.
		worldConfig = new short[size];
		for (int i = 0; i < worldConfig.length; i++) {
			worldConfig[i] = dis.readShort();
		}
		// map data
		size = dis.readShort();
		mapData = new short[size][];
		for (int i = 0; i < mapData.length; i++) {
			size = dis.readShort();
			mapData[i] = new short[size];
			for (int j = 0; j < mapData[i].length; j++) {
				mapData[i][j] = dis.readShort();
			}
		}

		// 페이지들 로드.
		Vector vec = new Vector();
		size2 = dis.readShort();
		objects = new Callback[size2];
		for (int idx = 0; idx < objects.length; idx++) {
			objects[idx] = new Callback();

			size = dis.readShort();
			objects[idx].codes = new short[size];
			for (int j = 0; j < objects[idx].codes.length; j++) {
				objects[idx].codes[j] = dis.readShort();
			}

			// BLOCK DATA ---------------
			size = dis.readShort();
			short[][] blocks = new short[size][];
			for (int i = 0; i < blocks.length; i++) {
				size = dis.readShort();
				blocks[i] = new short[size];
				for (int j = 0; j < blocks[i].length; j++) {
					blocks[i][j] = dis.readShort();
				}
			}
			objects[idx].setBlocks(blocks);

			// Every page needs at least one code, since codes[0] picks its kind; kind 0 marks the
			// start page (the last one wins), kind 1 adds a side page.
			switch (Callback.kindOf(objects[idx].codes[0])) {
			case 0:
				startIndex = idx;
				break;
			case 1:
				vec.addElement(new StringBuffer().append("").append(idx).toString());
				break;
			}

		}
		if (!vec.isEmpty()) {
			sideIndices = new byte[vec.size()];
			for (int i = 0; i < sideIndices.length; i++) {
				// Side page indices pass through strings and Byte.parseByte, so a kind-1 page at
				// index 128 or above throws NumberFormatException.
				sideIndices[i] = Byte.parseByte(vec.elementAt(i).toString());
			}
		}

		// data들 로드
		vec = null;

		// data -> strings
		size2 = dis.readShort();
		Callback.strings = new String[size2];

		for (int i = 0; i < Callback.strings.length; i++) {
			size = dis.readShort();
			byte[] buffer = new byte[size];

			dis.readFully(buffer);
			Callback.strings[i] = new String(buffer, "UTF-8");
		}

		// data -> int
		size2 = dis.readShort();
		Callback.numbers = new int[size2];

		for (int i = 0; i < Callback.numbers.length; i++) {
			Callback.numbers[i] = dis.readInt();
		}

		// data -> table
		size2 = dis.readShort();
		Callback.tables = new short[size2][];

		for (int i = 0; i < Callback.tables.length; i++) {
			size2 = dis.readShort();
			Callback.tables[i] = new short[size2];

			for (int j = 0; j < Callback.tables[i].length; j++) {
				Callback.tables[i][j] = dis.readShort();
			}
		}

		GameEngine.viewport.applyConfig(worldConfig);
		worldConfig = null;
		System.gc();

		GameEngine.loadSceneLayers(mapData);
		mapData = null;

		// finish runs only after every page, the shared strings, numbers and tables, and the map
		// layers are in place.
		for (int i = 0; i < objects.length; i++) {
			objects[i].finish();
		}
		dis.close();

		dis = null;
		in.close();
		in = null;
	}

	/** 지정 경로의 리소스를 읽어 스트링으로 반환한다.
	 * @param res 리소스 경로.
	 * @return UTF-8 스트링. */
	static String readResource(String res) {
		// A missing resource leaves in null, so the first read fails inside the try and the method
		// returns null, as on any read error.
		InputStream in = ("").getClass().getResourceAsStream(res);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		String s = null;

		byte[] data = new byte[2048];
		int size = 0;

		try {
			while ((size = in.read(data)) > 0) {
				dos.write(data, 0, size);
			}
			s = new String(bos.toByteArray(), "UTF-8");
			in.close();
			in = null;

			dos.close();
			dos = null;

			bos.close();
			bos = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}
}
