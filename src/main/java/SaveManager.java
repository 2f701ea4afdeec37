/*
 * Persists the MainCanvas settings and the shared high score as a single record. save packs each
 * value into a DataBuffer slot and writes it as record 1, replacing that record when it exists.
 * load reads the same slots back into the same static fields. When no record can be read, load
 * installs defaults and saves them at once. Exceptions are caught, so a failed save or load never
 * propagates to the caller.
 */
import javax.microedition.rms.RecordStore;

final class SaveManager {

	// ### VARIABLES ###

	private String 	recordName = "";
	private static RecordStore store;
	
	/**
	 * Slot numbers follow one another from 0, so indexHighScore ends up as 9; save and load must
	 * use the same slots.
	 */
	private static int indexName = 0;
	private static int indexSoundEnabled = indexName + 1;
	private static int indexMusicEnabled = indexSoundEnabled + 1;
	private static int indexVolume = indexMusicEnabled + 1;
	private static int indexReady = indexVolume + 1;
	private static int indexIntC = indexReady + 1;
	private static int indexPaused = indexIntC + 1;
	private static int indexBoolE = indexPaused + 1;
	private static int indexIntB = indexBoolE + 1;
	private static int indexHighScore = indexIntB + 1;
	
	// ### CONSTRUCTORS ###
	
	public SaveManager() {
		recordName = "2048";
	}
	
	// ### SAVE & LOAD ###
	
	public final void save() {
		try {
			DataBuffer buffer = new DataBuffer();
			buffer.putString(indexName, MainCanvas.text);
			buffer.putBoolean(indexSoundEnabled, MainCanvas.soundEnabled);
			buffer.putBoolean(indexMusicEnabled, MainCanvas.musicEnabled);
			buffer.putByte(indexVolume, MainCanvas.volume);
			buffer.putBoolean(indexReady, MainCanvas.ready);
			buffer.putBoolean(indexPaused, MainCanvas.paused);
			buffer.putBoolean(indexBoolE, MainCanvas.licensed);
			buffer.putByte(indexIntB, MainCanvas.retries);
			buffer.putInt(indexHighScore, BoardController.highScore);
			byte[] record = buffer.toBytes();
			try {
				// Record IDs start at 1 in a new store, so later saves overwrite the record that
				// the first save added.
				openStore(recordName);
				if (store.getNumRecords() > 0) {
					store.setRecord(1, record, 0, record.length);
				}
				else {
					store.addRecord(record, 0, record.length);
				}
			}
			catch (Exception ex) { }
			closeStore();
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	public final void load() {
		try {
			byte[] input = readRecord(recordName);
			// null means there is no record or the store is unreadable, and this case is treated
			// as a first run.
			if (input == null) {
				MainCanvas.text = "";
				MainCanvas.soundEnabled = true;
				MainCanvas.musicEnabled = true;
				MainCanvas.volume = 127;
				MainCanvas.ready = true;
				MainCanvas.paused = false;
				MainCanvas.licensed = false;
				MainCanvas.retries = 3;
				BoardController.highScore = 0;
				save();
			}
			else {
				final DataBuffer buffer = new DataBuffer(input);
				MainCanvas.text = buffer.getString(indexName);
				MainCanvas.soundEnabled = buffer.getBoolean(indexSoundEnabled);
				MainCanvas.musicEnabled = buffer.getBoolean(indexMusicEnabled);
				MainCanvas.volume = buffer.getByte(indexVolume);
				MainCanvas.ready = buffer.getBoolean(indexReady);
				MainCanvas.paused = buffer.getBoolean(indexPaused);
				MainCanvas.licensed = buffer.getBoolean(indexBoolE);
				MainCanvas.retries = buffer.getByte(indexIntB);
				BoardController.highScore = buffer.getInt(indexHighScore);
			}
		} catch (final Exception ex) { ex.printStackTrace(); }
	}
	
	private static void closeStore() {
		if (store != null) {
			try { store.closeRecordStore(); }
			catch (Exception e) { }
		}
		store = null;
	}

	/**
	 * On failure, store keeps its earlier value, which closeStore leaves as null.
	 */
	private static void openStore(String nameStore) {
		try { store = RecordStore.openRecordStore(nameStore, true); }
		catch (Exception ex) { }
	}

	private static byte[] readRecord(String nameStore) {
		byte[] input = null;
		try {
			// If opening failed, store is null and the resulting exception lands in the catch, so
			// the method returns null.
			openStore(nameStore);
			if (store.getNumRecords() > 0)
				input = store.getRecord(1);
			closeStore();
		} catch (Exception ex) {
			input = null;
		}
		return input;
	}

}
