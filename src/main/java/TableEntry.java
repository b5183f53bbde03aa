/**
 * Bucket-chain node for PropertyTable: key hash, exact key, a lazily cached lowercase key with its
 * flag, the value and the next link.
 */
class TableEntry {
	int hash;

	String key;

	String lowerKey;

	boolean hasLowerKey;

	ScriptObject value;

	TableEntry next;

	private final PropertyTable owner;

	TableEntry(PropertyTable owner, int hash, String key, ScriptObject value,
			TableEntry next) {
		this.owner = owner;

		hasLowerKey = false;
		this.hash = hash;
		this.key = key;
		this.value = value;
		this.next = next;
	}
}
