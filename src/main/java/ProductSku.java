import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * One product's purchase records: the record store named after the product, and the number that
 * RecordLoader reads from it for each key.
 */
final class ProductSku
{
	private final String name;
	private RecordStore store;
	private final Hashtable records = new Hashtable();

	ProductSku(String productName)
	{
		name = productName;
	}

	static String storeName(ProductSku sku)
	{
		return sku.name;
	}

	static void setRecordStore(ProductSku sku, RecordStore recordStore)
	{
		sku.store = recordStore;
	}

	static RecordStore recordStore(ProductSku sku)
	{
		return sku.store;
	}

	static Hashtable records(ProductSku sku)
	{
		return sku.records;
	}
}
