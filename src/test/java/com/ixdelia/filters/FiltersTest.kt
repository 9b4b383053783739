/*
 * Unit tests for the filter library, built on three small test filters: a boolean Flag that passes
 * only positive items when enabled, a Limit that caps items by its parameter, and an Inverted
 * group. The tests check single filters' state, enabling, reset and change emissions, and how a
 * group derives its state and enablement from its children. They also cover debounced group
 * observation, snapshots taken from and restored into a nested group, and round trips through the
 * JSON and native serializers. JUnit builds a new instance for each test, so the shared fields and
 * the init setup start fresh in every snapshot test.
 */
package com.ixdelia.filters

import com.ixdelia.filters.base.Filter.State
import com.ixdelia.filters.serialization.SnapshotSerializer
import com.ixdelia.filters.serialization.base.InvertedFilterGroup
import com.ixdelia.filters.serialization.base.SerializableFilter
import com.ixdelia.filters.serialization.base.SerializableFilterWithParams
import com.ixdelia.filters.serialization.base.SerializableFilterWithoutParams
import com.ixdelia.filters.serialization.strategy.json.JsonSerializationStrategy
import com.ixdelia.filters.serialization.strategy.native_.NativeSerializationStrategy
import io.reactivex.observers.BaseTestConsumer.TestWaitStrategy.SLEEP_1MS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

/**
 * When enabled, only items above zero match, so -1 fails and 1 passes; when disabled, every item
 * matches.
 */
class Flag(override val tag: String) : SerializableFilterWithoutParams<Int>() {
    override fun match(item: Int) = !isEnabled || item > 0
}

/**
 * Refuses negative snapshots, so a skipped restore can be seen.
 */
class Limit(override val tag: String) : SerializableFilterWithParams<Int, Int>() {
    /**
     * Boxed Integer class, because the snapshot value arrives as an object out of a map or
     * deserializer.
     */
    override val snapshotType = Int::class.javaObjectType
    /**
     * Passes items up to and including params: with params 3, match(3) is true and match(4) is
     * false.
     */
    override fun match(item: Int) = !isEnabled || item <= params!!
    override fun canBeRestoredFromSnapshot(snapshot: Int) = snapshot >= 0
}

/**
 * Gets its filters through items in init; its match accepts every item, so only its snapshot is
 * tested.
 */
class Inverted(filters: List<Flag>) : InvertedFilterGroup<Int, Flag>() {
    override val tag = "inverted"
    init {
        items = filters
    }
    override fun match(item: Int) = true
}

class FiltersTest {

    @Test
    fun filterWithParams() {
        val limit = Limit("limit")
        // The observer holds one value after the first params change and four after reset.
        val observer = limit.observe().test()
        limit.params = 5
        observer.assertValueCount(1)
        limit.initialParams = 10
        assertEquals(10, limit.params)
        limit.params = 3
        // A filter whose state is not AVAILABLE reports disabled even though its params differ
        // from the initial ones.
        assertFalse(limit.isEnabled)
        limit.state = State.AVAILABLE
        assertTrue(limit.isEnabled)
        assertTrue(limit.match(3))
        assertFalse(limit.match(4))
        // Reset puts params back to initialParams 10, which leaves the filter disabled.
        limit.reset()
        assertEquals(10, limit.params)
        assertFalse(limit.isEnabled)
        observer.assertValueCount(4)
    }

    @Test
    fun filterWithoutParams() {
        // A fresh AVAILABLE Flag starts disabled; after two toggles it is enabled again, and reset
        // then sets params back to false.
        val flag = Flag("flag").apply { state = State.AVAILABLE }
        assertFalse(flag.isEnabled)
        flag.setEnabled(true)
        assertTrue(flag.isEnabled)
        flag.toggle()
        assertFalse(flag.isEnabled)
        flag.toggle()
        flag.reset()
        assertEquals(false, flag.params)
    }

    @Test
    fun groupState() {
        val a = Flag("a")
        val b = Flag("b")
        val group = NoOpFilterGroup<Int, Flag>(filters = listOf(a, b), tag = "group")
        // An empty group and a group of uninitialized children both report NOT_INITIALIZED; one
        // NOT_AVAILABLE child then makes the group NOT_AVAILABLE, and an AVAILABLE child makes it
        // AVAILABLE.
        assertEquals(State.NOT_INITIALIZED, NoOpFilterGroup<Int, Flag>(filters = emptyList(), tag = "empty").state)
        assertEquals(State.NOT_INITIALIZED, group.state)
        a.state = State.NOT_AVAILABLE
        assertEquals(State.NOT_AVAILABLE, group.state)
        b.state = State.AVAILABLE
        assertEquals(State.AVAILABLE, group.state)
        // Enabling a, which is NOT_AVAILABLE, does not enable the group; only enabling the
        // available b does.
        a.setEnabled(true)
        assertFalse(group.isEnabled)
        b.setEnabled(true)
        assertTrue(group.isEnabled)
        assertEquals(listOf(b), group.availableFilters())
        assertEquals(listOf(b), group.enabledFilters())
        // NoOpFilterGroup matches -1 even though the enabled b would reject it, so the group's
        // match does not combine its children.
        assertTrue(group.match(-1))
        // Reset reaches every child, including the unavailable a.
        group.reset()
        assertEquals(listOf(false, false), listOf(a.params, b.params))
    }

    @Test
    fun groupObserveDebouncesBursts() {
        val a = Flag("a")
        val b = Flag("b")
        val observer = NoOpFilterGroup<Int, Flag>(filters = listOf(a, b), tag = "group").observe().test()
        // One value arrives on subscription; the three quick changes after it merge into one more.
        observer.assertValueCount(1)
        a.setEnabled(true)
        b.setEnabled(true)
        a.toggle()
        // Waits up to 300 ms for a third value that should never arrive.
        observer.awaitCount(3, SLEEP_1MS, 300)
        observer.assertValueCount(2)
    }

    @Test
    fun groupObserveFollowsOnlyTheCurrentItems() {
        val a = Flag("a")
        val b = Flag("b")
        val group = NoOpFilterGroup<Int, Flag>(filters = listOf(a), tag = "group")
        val observer = group.observe().test()
        // Replacing items drops a from observation: its change emits nothing within 200 ms, while
        // b's change emits within 1000 ms.
        group.items = listOf(b)
        a.setEnabled(true)
        observer.awaitCount(2, SLEEP_1MS, 200)
        observer.assertValueCount(1)
        b.setEnabled(true)
        observer.awaitCount(2, SLEEP_1MS, 1000)
        observer.assertValueCount(2)
    }

    private val flag = Flag("flag")
    private val disabled = Flag("disabled")
    private val limit = Limit("limit").apply { initialParams = 10 }
    private val nestedFlag = Flag("nestedFlag")
    private val nested = NoOpFilterGroup<Int, Flag>(filters = listOf(nestedFlag), tag = "nested")
    private val group = NoOpFilterGroup<Int, SerializableFilter<Int, *>>(
        filters = listOf(flag, disabled, limit, nested),
        tag = "root"
    )
    /**
     * Only enabled filters appear, so disabled is absent, and the nested group adds its own map
     * under its tag.
     */
    private val snapshot = mapOf("flag" to true, "limit" to 3, "nested" to mapOf("nestedFlag" to true))

    init {
        listOf(flag, disabled, limit, nestedFlag).forEach { it.state = State.AVAILABLE }
        flag.setEnabled(true)
        limit.params = 3
        nestedFlag.setEnabled(true)
    }

    @Test
    fun groupSnapshot() {
        assertEquals(snapshot, group.takeSnapshot())
        assertTrue(group.canBeRestoredFromSnapshot(snapshot))
        assertFalse(group.canBeRestoredFromSnapshot(emptyMap()))
        group.reset()
        // Unknown keys are ignored on restore.
        group.restoreStateFromSnapshot(snapshot + ("unknown" to true))
        assertEquals(snapshot, group.takeSnapshot())
        // Limit refuses -1, so this restore leaves its params at 3.
        group.restoreStateFromSnapshot(mapOf("limit" to -1))
        assertEquals(3, limit.params)
    }

    @Test
    fun invertedGroupSnapshotHoldsDisabledFilters() {
        val on = Flag("on").apply { state = State.AVAILABLE; setEnabled(true) }
        val off = Flag("off").apply { state = State.AVAILABLE }
        // An inverted group snapshots only its disabled filters, so the enabled on is left out.
        assertEquals(mapOf("off" to false), Inverted(filters = listOf(on, off)).takeSnapshot())
    }

    @Test
    fun jsonSerialization() {
        val serializer = SnapshotSerializer(JsonSerializationStrategy(filterGroup = group))
        val json = serializer.serialize(snapshot + ("unknown" to 1))!!
        assertEquals(snapshot, serializer.deserialize(json))
        // Deserialization keeps only tags the group knows, so unknown is dropped here and in the
        // round trip above.
        assertEquals(mapOf("flag" to true), serializer.deserialize("""{"unknown":1,"flag":true}"""))
        // Empty input yields null rather than an exception.
        assertNull(serializer.deserialize(""))
    }

    @Test
    fun nativeSerialization() {
        val errors = mutableListOf<Throwable>()
        val serializer = SnapshotSerializer(NativeSerializationStrategy(
            base64Encoder = { Base64.getEncoder().encodeToString(it) },
            base64Decoder = { Base64.getDecoder().decode(it) },
            errorHandler = { errors += it }
        ))
        assertEquals(snapshot, serializer.deserialize(serializer.serialize(snapshot)!!))
        assertTrue(errors.isEmpty())
        // Input that is not a serialized snapshot yields null and reports exactly one error to the
        // handler.
        assertNull(serializer.deserialize("AAAA"))
        assertEquals(1, errors.size)
    }

    @Test
    fun snapshotRulesOfSingleFilters() {
        // A Limit with no params set cannot take a snapshot.
        assertThrows(IllegalStateException::class.java) { Limit("unset").takeSnapshot() }
        val flag = Flag("flag")
        // A Flag accepts a restore only once it is AVAILABLE, and only for true.
        assertFalse(flag.canBeRestoredFromSnapshot(true))
        flag.state = State.AVAILABLE
        assertTrue(flag.canBeRestoredFromSnapshot(true))
        assertFalse(flag.canBeRestoredFromSnapshot(false))
    }
}
