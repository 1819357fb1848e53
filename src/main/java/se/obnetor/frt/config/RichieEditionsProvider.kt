package se.obnetor.frt.config

// The "richieEditionsProvider" object of config/core.json, read with Gson.
data class RichieEditionsProvider(val appId: String, val downloadLimit: Int?)

data class RichieEditionsProviderWrapper(val richieEditionsProvider: RichieEditionsProvider)
