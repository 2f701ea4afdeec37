/*
 * Background thread that opens the record store named for a product SKU, creating it if absent. It
 * parses each record into that SKU's records table, closes the store and then runs the callback. A
 * RecordStoreException is printed and the callback is skipped.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class RecordLoader
extends Thread
{
	private final ProductSku sku;
	private final Runnable callback;

	RecordLoader(ProductSku productSku, Runnable onComplete)
	{
		sku = productSku;
		callback = onComplete;
	}

	public void run()
	{
		try
		{
			ProductSku.setRecordStore(sku, RecordStore.openRecordStore(ProductSku.storeName(sku), true));
			RecordEnumeration en = ProductSku.recordStore(sku).enumerateRecords(null, null, false);
			while (en.hasNextElement())
			{
				String text = new String(en.nextRecord());
				int i = text.indexOf(";");
				// A record without ';' counts as a key with value 1. A record ending in ';' is
				// skipped, while "a;5" stores 5 under "a".
				if (i == -1)
				{
					ProductSku.records(sku).put(text, new Integer(1));
					continue;
				}
				if (text.length() > i + 1)
				{
					String key = text.substring(0, i);
					Integer value = Integer.valueOf(text.substring(i + 1));
					ProductSku.records(sku).put(key, value);
					continue;
				}
			}
			ProductSku.recordStore(sku).closeRecordStore();
			callback.run();
		}
		catch (RecordStoreException exception)
		{
			exception.printStackTrace();
		}
	}
}
