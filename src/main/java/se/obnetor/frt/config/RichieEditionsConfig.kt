package se.obnetor.frt.config

// The "richieEditions" object of a module in config/modules.json, read with Gson.
data class RichieEditionsConfig(
    val type: String,
    val products: List<String>,
    val latestProducts: List<String>
)

data class RichieEditionsConfigWrapper(val richieEditions: RichieEditionsConfig)
