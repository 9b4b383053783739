/*
 * Encodes nested snapshot maps with Java object serialization, then Base64 via the injected
 * encoder and decoder. Each leaf and each nested map is serialized to bytes separately. Each level
 * becomes a tag-to-bytes map that is itself serialized, and decoding unwinds this level by level.
 * Exceptions from the object streams go to errorHandler and become null, which drops that entry
 * or, at the top level, the whole result.
 */
package com.ixdelia.filters.serialization.strategy.native_

import com.ixdelia.filters.serialization.strategy.SerializationStrategy
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class NativeSerializationStrategy(
    private val base64Encoder: (ByteArray) -> String,
    private val base64Decoder: (String) -> ByteArray,
    private val errorHandler: (Throwable) -> Unit
) : SerializationStrategy {
    override fun serialize(
        snapshot: Map<String, Any?>
    ): String? = serializeGroup(snapshot)
        ?.let(block = base64Encoder)

    override fun deserialize(
        serialized: String
    ): Map<String, Any?>? = deserialize(bytes = base64Decoder(serialized))
        ?.let { deserializeGroup(it as Map<String, ByteArray>) }

    // region Helpers

    private fun serializeGroup(
        groupSnapshot: Map<String, Any?>
    ): ByteArray? {
        val resultMap = HashMap<String, ByteArray>()
        for ((tag: String, childSnapshot: Any?) in groupSnapshot) {
            // Any Map value counts as a nested group, e.g. {"a": 1, "g": {"b": 2}} becomes an
            // outer map of "a" to the bytes of 1 and "g" to the bytes of a map {"b": bytes of 2}.
            if (childSnapshot is Map<*, *>) {
                serializeGroup(
                    groupSnapshot = childSnapshot as Map<String, Any?>
                )?.also { serializedGroup: ByteArray ->
                    resultMap[tag] = serializedGroup
                }
            } else {
                serialize(value = childSnapshot)?.also { serializedObject: ByteArray ->
                    resultMap[tag] = serializedObject
                }
            }
        }
        // The named value argument picks the Any? overload; a plain call would resolve to the
        // public Map overload.
        return serialize(value = resultMap)
    }

    private fun deserializeGroup(
        groupSnapshot: Map<String, ByteArray>
    ): Map<String, Any?> {
        val result = HashMap<String, Any>()
        for ((tag: String, serializedChildSnapshot: ByteArray) in groupSnapshot) {
            // A null leaf reads back as null and is skipped here, so null values, like failed
            // entries, are missing after a round trip.
            deserialize(bytes = serializedChildSnapshot)?.also { childSnapshot: Any ->
                if (childSnapshot is Map<*, *>) {
                    result[tag] = deserializeGroup(
                        groupSnapshot = childSnapshot as Map<String, ByteArray>
                    )
                } else {
                    result[tag] = childSnapshot
                }
            }
        }
        return result
    }

    private fun serialize(value: Any?): ByteArray? = try {
        val outputStream = ByteArrayOutputStream()
        val serializer = ObjectOutputStream(outputStream)
        serializer.writeObject(value)
        outputStream.toByteArray()
    } catch (exception: Exception) {
        errorHandler(exception)
        null
    }

    private fun deserialize(
        bytes: ByteArray
    ): Any? = try {
        val inputStream = ByteArrayInputStream(bytes)
        val deserializer = ObjectInputStream(inputStream)
        deserializer.readObject()
    } catch (exception: Exception) {
        errorHandler(exception)
        null
    }
    // endregion
}
