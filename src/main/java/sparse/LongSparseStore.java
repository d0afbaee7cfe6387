/*
 * Maps long keys to values in two parallel arrays kept sorted by key, and finds keys by binary
 * search over the first size entries. Removal shifts nothing: it writes the shared deletedMarker
 * into the value slot and sets needsCompact. compact then squeezes the marked entries out; it runs
 * before the reads in indexOfKey, keyAt, valueAt and count, and before a full array grows in put
 * or insert. get, getOrDefault, remove and insert search without compacting and treat a marked
 * slot as absent or reusable.
 */
package sparse;

/**
 * 长整型键的稀疏存储数据结构
 * 
 * 实现思路：
 * 1. 使用两个数组：keys数组存储键，values数组存储对应的值
 * 2. 保持keys数组有序，便于二分查找
 * 3. 使用删除标记来实现延迟删除，减少数组移动操作
 * 4. 当删除元素较多时，通过compact()方法压缩数组
 * 5. 自动扩容机制，在需要时创建更大的数组
 *
 * @param <E> 存储的值的类型
 */
public class LongSparseStore<E> implements Cloneable {
    // 内部标记，用于表示被删除的元素位置
    private static final Object deletedMarker = new Object();

    // 需要压缩标志
    private boolean needsCompact = false;

    // 存储键的数组，保持有序以便二分查找
    private long[] keys;
    // 存储值的数组，与keys数组一一对应
    private Object[] values;
    // 当前有效元素的数量
    private int size;

    /**
     * 默认构造函数
     * 创建容量为10的存储结构
     */
    public LongSparseStore() {
        this(10);
    }

    /**
     * 压缩方法
     * 移除所有标记为删除的元素，将有效元素前移
     */
    private void compact() {
        final int size = this.size;
        final long[] keys = this.keys;
        final Object[] values = this.values;
        int index = 0;
        // Example: keys [1,2,3,4] and values [a,M,c,M] with M the marker and size 4 become keys
        // [1,3], values [a,c], size 2. c moves from slot 2 to slot 1, and slot 2 is nulled.
        for (int i = 0; i < size; i++) {
            final Object currentValue = values[i];
            // 如果当前值不是删除标记，则保留该元素
            if (currentValue != deletedMarker) {
                // Kept entries only move down and never change their relative order, so the keys
                // stay sorted.
                if (i != index) {
                    // 将有效元素向前移动
                    keys[index] = keys[i];
                    values[index] = currentValue;
                    // 清空原位置，避免内存泄漏
                    values[i] = null;
                }
                index++;
            }
        }
        // 压缩完成后，重置标志并更新大小
        needsCompact = false;
        this.size = index;
    }

    /**
     * 添加元素的优化方法
     * 如果新元素的键大于所有现有元素，则直接添加到末尾，
     * 避免昂贵的二分查找和数组移动操作
     * 
     * @param key 新元素的键
     * @param value 新元素的值
     */
    public void put(long key, E value) {
        // The search is skipped only when the key is larger than the last key in use, even if that
        // last slot is marked. Equal or smaller keys go through insert, which replaces the value
        // of an existing key.
        final int size = this.size;
        // 如果存储为空或者新键大于所有现有键，则直接添加到末尾
        if (size == 0 || key > keys[size - 1]) {
            // 如果有需要删除的元素且数组已满，先进行压缩
            if (needsCompact && size >= keys.length) {
                compact();
            }

            // size is read again because compact may have lowered it, which can leave enough room
            // to skip the growth below.
            final int n = this.size;
            // 如果需要扩展容量
            if (n >= keys.length) {
                final int need = n + 1; // 计算所需的新容量
                final int nextSize = SparseHelpers.idealLongArraySize(need); // 计算下一个合适的容量大小
                // 创建新的数组，扩大容量
                long[] nkeys = new long[nextSize];
                Object[] nvalues = new Object[nextSize];
                // 复制原有数据到新数组
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                // 更新数组引用
                keys = nkeys;
                values = nvalues;
            }

            // 在末尾添加新元素
            keys[n] = key;
            values[n] = value;
            this.size = n + 1;
        } else {
            // 键不在末尾，使用常规插入方法
            insert(key, value);
        }
    }

    /**
     * 清空存储结构中的所有元素
     */
    public void clear() {
        // Only values are nulled to drop references; keys past size are ignored once size is 0.
        // Marked slots are cleared too, since they lie within the loop range.
        final int n = size;
        final Object[] values = this.values;
        // 遍历所有有效元素并清空
        for (int i = 0; i < n; i++) {
            values[i] = null;  // 清空值数组中的所有元素，防止内存泄漏
        }
        size = 0;  // 将有效元素大小重置为0
        needsCompact = false;  // 清除压缩标记
    }

    @Override
    @SuppressWarnings("unchecked")
    public LongSparseStore<E> clone() {
        LongSparseStore<E> clone = null;
        try {
            clone = (LongSparseStore<E>) super.clone();
            // Fresh key and value arrays keep the clone's inserts and removals from touching this
            // store, but the value objects themselves are shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    /**
     * 使用键查找元素，如果不存在则返回默认值
     * 
     * @param key 要查找的键
     * @param valueIfKeyNotFound 如果键不存在时返回的默认值
     * @return 找到的值或默认值
     */
    @SuppressWarnings("unchecked")
    public E getOrDefault(long key, E valueIfKeyNotFound) {
        // There is no compaction here: a key whose slot holds the marker is still found by the
        // search and maps to the default.
        final int keyIndex = SparseHelpers.binarySearch(keys, size, key);
        final E value;
        // 如果键存在且不是删除标记，返回对应的值
        if (keyIndex < 0 || values[keyIndex] == deletedMarker) {
            value = valueIfKeyNotFound;
        } else {
            value = (E) values[keyIndex];
        }
        return value;
    }

    /**
     * 获取指定键的索引
     * 如果返回值小于0，表示没有与该键映射的值
     * 
     * @param key 要查找的键
     * @return 键的索引，如果键不存在，返回负值
     */
    public int indexOfKey(long key) {
        // Compacting first makes the returned index match what keyAt and valueAt see, since they
        // compact too.
        if (needsCompact) {
            compact();
        }
        return SparseHelpers.binarySearch(keys, size, key);
    }

    /**
     * 获取指定索引位置的键
     * 
     * @param index 元素的索引
     * @return 该索引位置的键
     */
    public long keyAt(int index) {
        if (needsCompact) {
            compact();
        }
        return keys[index];
    }

    /**
     * 插入键值对
     * 如果键已存在，则替换现有的值
     * 
     * @param key 要插入的键
     * @param value 要插入的值
     */
    public void insert(long key, E value) {
        // 二分查找键的位置，保持有序性
        int pos = SparseHelpers.binarySearch(keys, size, key);
        if (pos >= 0) {
            // 键已存在，更新值
            values[pos] = value;
        } else {
            pos = ~pos;
            // Example: keys [10,20,30] with 20 removed; inserting 15 gives insertion point 1,
            // which holds the marker, so 15 takes that slot and the order 10,15,30 holds without
            // any shift.
            if (pos < size && values[pos] == deletedMarker) {
                // 找到可重用的删除标记位置
                keys[pos] = key;
                values[pos] = value;
                return;
            }

            if (needsCompact && size >= keys.length) {
                // 如果需要压缩且数组已满，先进行压缩
                compact();

                // 重新搜索新位置，因为压缩可能移动了元素
                pos = ~SparseHelpers.binarySearch(keys, size, key);
            }

            // Growth comes before the shift below so that a slot exists at index size for the
            // moved tail.
            if (size >= keys.length) {
                // 需要扩展数组容量
                int n = SparseHelpers.idealLongArraySize(size + 1);

                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                // 复制现有数据到新数组
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Entries from pos to size-1 move one slot right. When pos equals size, the new key
            // simply lands at the end.
            if (size - pos != 0) {
                // 需要移动元素来为新元素腾出空间
                System.arraycopy(keys, pos, keys, pos + 1, size - pos);
                System.arraycopy(values, pos, values, pos + 1, size - pos);
            }

            // 插入新元素
            keys[pos] = key;
            values[pos] = value;
            size++;
        }
    }

    /**
     * 删除指定键的元素
     * 使用延迟删除，设置删除标记而不是立即删除
     * 
     * @param key 要删除的元素的键
     */
    public void remove(long key) {
        // A missing key, or one already marked, changes nothing; needsCompact is set only on the
        // first marking.
        final int keyIndex = SparseHelpers.binarySearch(keys, size, key);
        if (keyIndex >= 0) {
            if (values[keyIndex] != deletedMarker) {
                values[keyIndex] = deletedMarker;
                needsCompact = true;
            }
        }
    }

    /**
     * 删除指定索引位置的元素
     * 
     * @param index 要删除元素的索引
     */
    public void removeAt(int index) {
        if (values[index] != deletedMarker) {
            values[index] = deletedMarker;
            needsCompact = true;
        }
    }

    /**
     * 获取存储中的元素数量
     * 会先进行必要的压缩操作
     * 
     * @return 当前有效元素的数量
     */
    public int count() {
        // 如果有删除的元素，先进行压缩
        if (needsCompact) {
            // Compacting drops the marked slots, so the size returned counts only live entries.
            compact();
        }
        return size;
    }

    /**
     * 返回存储中所有元素的字符串表示
     * 
     * @return 格式化的字符串
     */
    @Override
    public String toString() {
        // count compacts first, so the loop below sees no marked slots and keyAt and valueAt do no
        // further compaction.
        if (count() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            // 添加键
            long key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            // 添加值
            E value = valueAt(i);
            // A value that is this store itself is printed as a label, which stops toString from
            // calling itself without end.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * 获取指定索引位置的值
     * 
     * @param index 元素的索引
     * @return 该索引位置的值
     */
    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (needsCompact) {
            compact();
        }
        return (E) values[index];
    }

    /**
     * 以指定的初始容量构造存储结构
     * 
     * @param initialCapacity 初始容量
     */
    public LongSparseStore(int initialCapacity) {
        // Zero capacity uses SparseHelpers' empty arrays, which the first put or insert replaces
        // by growing.
        if (initialCapacity == 0) {
            keys = SparseHelpers.EMPTY_LONGS;
            values = SparseHelpers.EMPTY_OBJECTS;
        } else {
            // 计算合适的数组大小并初始化数组
            initialCapacity = SparseHelpers.idealLongArraySize(initialCapacity);
            keys = new long[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    /**
     * 使用指定的键获取对应的值
     * 
     * @param key 要查找的键
     * @return 键对应的值，如果键不存在则返回null
     */
    public E get(long key) {
        // A stored null value and a missing key both give null here; indexOfKey can tell them
        // apart.
        return getOrDefault(key, null);
    }
}
