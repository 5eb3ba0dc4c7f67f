// Part of the stand-in for the entity store library: the committed data of one store, kept in memory
// and written to "<store name>.xd" in the database directory as a log of committed blocks.
package jetbrains.exodus.entitystore

import jetbrains.exodus.ExodusException
import jetbrains.exodus.bindings.ComparableSet
import java.io.*
import java.util.TreeSet

class StoreState(val file: File, private val readonly: Boolean) {
    private val typeNames = ArrayList<String>()
    private val typeIds = HashMap<String, Int>()
    private val entities = HashMap<PersistentEntityId, EntityData>()
    private val byType = HashMap<Int, TreeSet<Long>>()
    private val nextLocalIds = HashMap<Int, Long>()
    private var out: DataOutputStream? = null
    var refCount = 0

    init {
        if (file.exists()) load()
        if (!readonly) compact()
    }

    @Synchronized fun typeName(typeId: Int): String? = typeNames.getOrNull(typeId)
    @Synchronized fun typeId(name: String): Int? = typeIds[name]
    @Synchronized fun typeNames(): List<String> = ArrayList(typeNames)
    @Synchronized fun get(id: EntityId): EntityData? = entities[id as? PersistentEntityId ?: PersistentEntityId(id)]
    @Synchronized fun localIds(typeId: Int): List<Long> = byType[typeId]?.toList() ?: emptyList()

    @Synchronized fun getOrCreateTypeId(name: String): Int = typeIds[name] ?: run {
        val id = typeNames.size
        typeNames.add(name)
        typeIds[name] = id
        writeBlock { writeByte('T'.code); writeInt(id); writeStr(name) }
        id
    }

    /** Gives the type a new name (its entities keep their ids); nothing to do when no type has the old name. */
    @Synchronized fun renameType(oldName: String, newName: String) {
        val id = typeIds[oldName] ?: return
        if (typeIds[newName]?.let { byType[it]?.isNotEmpty() } == true) throw ExodusException("Entity type $newName already exists")
        typeIds.remove(oldName)
        typeIds[newName] = id
        typeNames[id] = newName
        writeBlock { writeByte('T'.code); writeInt(id); writeStr(newName) }
    }

    /**
     * A deleted highest local id can be given out again after a later reopen, because compaction
     * on open drops its records. Xodus keeps a stored per-type sequence instead.
     */
    @Synchronized fun newLocalId(typeId: Int): Long {
        val next = nextLocalIds[typeId] ?: ((byType[typeId]?.lastOrNull() ?: -1L) + 1)
        nextLocalIds[typeId] = next + 1
        return next
    }

    /** Applies a transaction's changes (null data = deleted) and appends them to the log as one block. */
    @Synchronized fun commit(changes: Map<PersistentEntityId, EntityData?>) {
        if (changes.isEmpty()) return
        changes.forEach { (id, data) -> apply(id, data) }
        writeBlock { changes.forEach { (id, data) -> writeChange(id, data) } }
    }

    /** The current length of the log: a point the data can be rolled back to. */
    @Synchronized fun logPosition(): Long { out?.flush(); return if (file.exists()) file.length() else 0 }

    /** Drops everything logged after [position] and reloads the data. */
    @Synchronized fun rollbackTo(position: Long) {
        closeLog()
        RandomAccessFile(file, "rw").use { if (it.length() > position) it.setLength(position) }
        typeNames.clear(); typeIds.clear(); entities.clear(); byType.clear(); nextLocalIds.clear()
        load()
    }

    @Synchronized fun close() { closeLog() }

    private fun apply(id: PersistentEntityId, data: EntityData?) {
        if (data == null) {
            entities.remove(id)
            byType[id.typeId]?.remove(id.localId)
        } else {
            entities[id] = data.copy()
            byType.getOrPut(id.typeId) { TreeSet() }.add(id.localId)
            if ((nextLocalIds[id.typeId] ?: 0) <= id.localId) nextLocalIds[id.typeId] = id.localId + 1
        }
    }

    private fun closeLog() { out?.close(); out = null }

    private fun writeBlock(body: DataOutputStream.() -> Unit) {
        if (readonly) return
        try {
            val buffer = ByteArrayOutputStream()
            DataOutputStream(buffer).apply { writeByte('B'.code); body(); writeByte('C'.code); flush() }
            val o = out ?: DataOutputStream(BufferedOutputStream(FileOutputStream(file, true))).also { out = it }
            o.write(buffer.toByteArray())
            o.flush()
        } catch (e: IOException) {
            throw ExodusException("Can't write to ${file.path}", e)
        }
    }

    /** Rewrites the log as one block per type and entity, dropping overwritten records. */
    private fun compact() {
        closeLog()
        val tmp = File(file.parentFile, file.name + ".tmp")
        try {
            DataOutputStream(BufferedOutputStream(FileOutputStream(tmp))).use { o ->
                o.writeByte('B'.code)
                typeNames.forEachIndexed { i, name -> o.writeByte('T'.code); o.writeInt(i); o.writeStr(name) }
                entities.values.sortedBy { it.id }.forEach { o.writeChange(it.id, it) }
                o.writeByte('C'.code)
            }
            if (file.exists() && !file.delete() || !tmp.renameTo(file)) throw IOException("Can't replace ${file.path}")
        } catch (e: IOException) {
            throw ExodusException("Can't write to ${file.path}", e)
        }
    }

    private fun load() {
        try {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                while (true) {
                    val start = input.read()
                    if (start == -1) break
                    if (start != 'B'.code) throw ExodusException("Corrupt database file ${file.path}")
                    val types = ArrayList<Pair<Int, String>>()
                    val changes = LinkedHashMap<PersistentEntityId, EntityData?>()
                    try {
                        while (true) {
                            when (input.readByte().toInt().toChar()) {
                                'T' -> types.add(input.readInt() to input.readStr())
                                'E' -> input.readEntity().let { changes[it.id] = it }
                                'D' -> PersistentEntityId(input.readInt(), input.readLong()).let { changes[it] = null }
                                'C' -> break
                                else -> throw ExodusException("Corrupt database file ${file.path}")
                            }
                        }
                    } catch (e: EOFException) {
                        break // an unfinished last block is dropped
                    }
                    types.forEach { (id, name) ->
                        while (typeNames.size <= id) typeNames.add("")
                        if (typeIds[typeNames[id]] == id) typeIds.remove(typeNames[id])
                        typeNames[id] = name
                        typeIds[name] = id
                    }
                    changes.forEach { (id, data) -> apply(id, data) }
                }
            }
        } catch (e: IOException) {
            throw ExodusException("Can't read ${file.path}", e)
        }
    }

    private fun DataOutputStream.writeChange(id: PersistentEntityId, data: EntityData?) {
        if (data == null) {
            writeByte('D'.code); writeInt(id.typeId); writeLong(id.localId)
            return
        }
        writeByte('E'.code); writeInt(id.typeId); writeLong(id.localId)
        writeInt(data.props.size)
        data.props.forEach { (k, v) -> writeStr(k); writeValue(v) }
        writeInt(data.blobs.size)
        data.blobs.forEach { (k, v) -> writeStr(k); writeInt(v.size); write(v) }
        writeInt(data.links.size)
        data.links.forEach { (k, v) ->
            writeStr(k); writeInt(v.size)
            v.forEach { writeInt(it.typeId); writeLong(it.localId) }
        }
    }

    private fun DataInputStream.readEntity(): EntityData {
        val data = EntityData(PersistentEntityId(readInt(), readLong()))
        repeat(readInt()) { data.props[readStr()] = readValue() }
        repeat(readInt()) { val name = readStr(); data.blobs[name] = ByteArray(readInt()).also { readFully(it) } }
        repeat(readInt()) {
            val name = readStr()
            data.links[name] = LinkedHashSet<PersistentEntityId>().apply { repeat(readInt()) { add(PersistentEntityId(readInt(), readLong())) } }
        }
        return data
    }

    private fun DataOutputStream.writeStr(s: String) = s.toByteArray(Charsets.UTF_8).let { writeInt(it.size); write(it) }
    private fun DataInputStream.readStr() = String(ByteArray(readInt()).also { readFully(it) }, Charsets.UTF_8)

    private fun DataOutputStream.writeValue(v: Any?) {
        when (v) {
            is String -> { writeByte('s'.code); writeStr(v) }
            is Int -> { writeByte('i'.code); writeInt(v) }
            is Long -> { writeByte('l'.code); writeLong(v) }
            is Boolean -> { writeByte('z'.code); writeBoolean(v) }
            is Double -> { writeByte('d'.code); writeDouble(v) }
            is Float -> { writeByte('f'.code); writeFloat(v) }
            is Short -> { writeByte('h'.code); writeShort(v.toInt()) }
            is Byte -> { writeByte('y'.code); writeByte(v.toInt()) }
            is Char -> { writeByte('c'.code); writeChar(v.code) }
            is ComparableSet<*> -> { writeByte('S'.code); writeInt(v.size()); v.forEach { writeValue(it) } }
            else -> throw ExodusException("Unsupported property value type: ${v?.javaClass?.name}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun DataInputStream.readValue(): Comparable<*> = when (readByte().toInt().toChar()) {
        's' -> readStr()
        'i' -> readInt()
        'l' -> readLong()
        'z' -> readBoolean()
        'd' -> readDouble()
        'f' -> readFloat()
        'h' -> readShort()
        'y' -> readByte()
        'c' -> readChar()
        'S' -> ComparableSet(List(readInt()) { readValue() as Comparable<Any> })
        else -> throw ExodusException("Corrupt database file ${file.path}")
    }
}
