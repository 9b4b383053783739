/*
 * Runnable example that builds a product filter tree: an in-stock flag, a price cap, and an
 * on-sale flag nested in an extras group. It sets the filters and prints the group's state
 * together with the matching products. It then takes one snapshot and, for each of the JSON and
 * native serializers, serializes it, resets the group and restores from the deserialized text. The
 * state is printed after each step, so every restore can be compared with the original settings.
 */
package com.ixdelia.filters.example

import com.ixdelia.filters.NoOpFilterGroup
import com.ixdelia.filters.base.Filter
import com.ixdelia.filters.serialization.SnapshotSerializer
import com.ixdelia.filters.serialization.base.SerializableFilter
import com.ixdelia.filters.serialization.base.SerializableFilterWithParams
import com.ixdelia.filters.serialization.base.SerializableFilterWithoutParams
import com.ixdelia.filters.serialization.strategy.json.JsonSerializationStrategy
import com.ixdelia.filters.serialization.strategy.native_.NativeSerializationStrategy
import java.util.Base64

/*
 * A library user's example, with filters of its own: mvn -q test-compile exec:java
 */

data class Product(val name: String, val price: Int, val inStock: Boolean, val onSale: Boolean)

class InStockFilter : SerializableFilterWithoutParams<Product>() {
    override val tag = "inStock"
    override fun match(item: Product) = !isEnabled || item.inStock
}

class OnSaleFilter : SerializableFilterWithoutParams<Product>() {
    override val tag = "onSale"
    override fun match(item: Product) = !isEnabled || item.onSale
}

class MaxPriceFilter : SerializableFilterWithParams<Product, Int>() {
    override val tag = "maxPrice"
    override val snapshotType = Int::class.javaObjectType
    override fun match(item: Product) = !isEnabled || item.price <= params!!
    /**
     * Restores only while available and only when the value differs from the current params; after
     * reset params is 1000, so the stored 50 is accepted.
     */
    override fun canBeRestoredFromSnapshot(snapshot: Int) = state == Filter.State.AVAILABLE && params != snapshot
}

fun main() {
    val inStock = InStockFilter()
    val maxPrice = MaxPriceFilter().apply { initialParams = 1000 }
    val onSale = OnSaleFilter()
    val extras = NoOpFilterGroup<Product, OnSaleFilter>(filters = listOf(onSale), tag = "extras")
    val group = NoOpFilterGroup<Product, SerializableFilter<Product, *>>(filters = listOf(inStock, maxPrice, extras), tag = "root")
    // extras gets no state of its own; its state follows from onSale.
    listOf(inStock, maxPrice, onSale).forEach { it.state = Filter.State.AVAILABLE }

    inStock.setEnabled(true)
    maxPrice.params = 50
    // Toggling flips onSale from disabled to enabled.
    onSale.toggle()
    val products = listOf(
        Product(name = "lamp", price = 40, inStock = true, onSale = true),
        Product(name = "desk", price = 30, inStock = true, onSale = false),
        Product(name = "chair", price = 45, inStock = false, onSale = true),
    )
    // Matches are checked on the leaf filters, not on group.match: with all three enabled and a
    // cap of 50, only lamp passes, because desk is not on sale and chair is out of stock.
    fun describe() = "state=${group.state} enabled=${group.isEnabled} " +
        "filters=${group.enabledFilters().map { it.tag }} " +
        "maxPrice=${maxPrice.params} matches=${products.filter { p -> listOf(inStock, maxPrice, onSale).all { it.match(p) } }.map { it.name }}"
    println("set:       ${describe()}")

    val snapshot = group.takeSnapshot()
    println("snapshot:  $snapshot")
    val serializers = mapOf(
        "json" to SnapshotSerializer(JsonSerializationStrategy(filterGroup = group)),
        "native" to SnapshotSerializer(NativeSerializationStrategy(
            base64Encoder = { Base64.getEncoder().encodeToString(it) },
            base64Decoder = { Base64.getDecoder().decode(it) },
            errorHandler = { println("error: $it") }
        ))
    )
    serializers.forEach { (name, serializer) ->
        val serialized = serializer.serialize(snapshot)!!
        println("${"$name:".padEnd(10)} $serialized")
        group.reset()
        println("reset:     ${describe()}")
        // When deserialize returns null the restore is skipped, and the reset state is what gets
        // printed.
        serializer.deserialize(serialized)?.let { group.restoreStateFromSnapshot(it) }
        println("restored:  ${describe()}")
    }
}
