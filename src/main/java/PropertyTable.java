/**
 * Chained hash table of named properties keyed by StringValue, whose hash comes from the
 * lowercased text, so both spellings of a key land in the same bucket. get compares exact keys, or
 * with ignoreCase a lowercase copy cached on each entry. put overwrites an exact match or prepends
 * a new entry; once size exceeds the threshold it first grows to 2n+1 buckets with a 75%
 * threshold, so the tenth new key moves 10 buckets to 21. nextKey walks from the first bucket on
 * every call to reach its cursor, skips "__proto__", and resets the cursor to -1 after the last
 * key.
 */
class PropertyTable {
	private int iterIndex = -1;

	int size = 0;

	int threshold;

	TableEntry[] table;

	int bucketCount;

	PropertyTable() {
		this.table = new TableEntry[10];
		this.bucketCount = 10;
		this.threshold = 8;
	}

	ScriptObject get(StringValue key, boolean ignoreCase) {
		int hash = key.hash;
		int i = (hash & Integer.MAX_VALUE) % this.bucketCount;
		for (TableEntry entry = this.table[i]; entry != null; entry = entry.next) {
			if (ignoreCase) {
				if (!entry.hasLowerKey) {
					entry.lowerKey = entry.key.toLowerCase();
					entry.hasLowerKey = true;
				}
				if (entry.hash == hash && entry.lowerKey.equals(key.lowerValue))
					return entry.value;
				continue;
			}
			if (entry.hash == hash && entry.key.equals(key.value))
				return entry.value;
		}
		return null;
	}

	void put(StringValue key, ScriptObject value) {
		int hash = key.hash;
		int i = (hash & Integer.MAX_VALUE) % this.bucketCount;
		for (TableEntry entry = this.table[i]; entry != null; entry = entry.next) {
			if (entry.hash == hash && entry.key.equals(key.value)) {
				entry.value = value;
				return;
			}
		}
		if (this.size > this.threshold) {
			rehash();
			i = (hash & Integer.MAX_VALUE) % this.bucketCount;
		}
		TableEntry entry = new TableEntry(this, hash, key.value, value,
				this.table[i]);
		this.table[i] = entry;
		this.size++;
	}

	void remove(StringValue key) {
		int hash = key.hash;
		int i = (hash & Integer.MAX_VALUE) % this.bucketCount;
		TableEntry prev = null;
		for (TableEntry entry = this.table[i]; entry != null; entry = entry.next) {
			if (entry.hash == hash && entry.key.equals(key.value)) {
				if (prev != null) {
					prev.next = entry.next;
				} else {
					this.table[i] = entry.next;
				}
				entry.value = null;
				this.size--;
			}
			prev = entry;
		}
	}

	void clear() {
		for (int i = 0; i < this.bucketCount; i++)
			this.table[i] = null;
		this.size = 0;
		this.iterIndex = -1;
	}

	private void rehash() {
		int oldCount = this.bucketCount;
		int newCount = oldCount * 2 + 1;
		TableEntry[] oldTable = this.table;
		this.table = new TableEntry[newCount];
		this.bucketCount = newCount;
		int bucket = oldCount;
		int index;
		while (true) {
			int before = bucket;
			bucket = before - 1;
			if (before <= 0)
				break;
			TableEntry entry = oldTable[bucket];
			while (entry != null) {
				TableEntry current = entry;
				entry = entry.next;
				index = (current.hash & Integer.MAX_VALUE) % newCount;
				current.next = this.table[index];
				this.table[index] = current;
			}
		}
		this.threshold = (int) (newCount * 0.75F);
		oldTable = null;
	}

	String nextKey() {
		this.iterIndex++;
		int position = 0;
		for (int bucket = 0; bucket < this.bucketCount; bucket++) {
			for (TableEntry entry = this.table[bucket]; entry != null; entry = entry.next) {
				if (position == this.iterIndex) {
					if (entry.key.equals("__proto__"))
						this.iterIndex++;
					else
						return entry.key;
				}
				position++;
			}
		}
		this.iterIndex = -1;
		return null;
	}
}
