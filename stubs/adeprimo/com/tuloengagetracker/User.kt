// Stand-in for the Tulo engage tracker library: the signed-in reader sent with each event.
package adeprimo.com.tuloengagetracker

import org.json.JSONArray
import org.json.JSONObject

class User private constructor(val paywayId: String?, val products: Array<String>) {

    internal fun toJson(): JSONObject = JSONObject()
        .put("paywayId", paywayId ?: JSONObject.NULL)
        .put("products", JSONArray(products.toList()))

    class Builder {
        private var paywayId: String? = null
        private var products: Array<String> = emptyArray()

        fun paywayId(paywayId: String?): Builder = apply { this.paywayId = paywayId }
        fun products(products: Array<String>): Builder = apply { this.products = products }
        fun build(): User = User(paywayId, products)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
