package se.obnetor.iap.provisioning.permission

import se.obnetor.frtutilities.ResourceManager

// Maps a permission to the product tags it grants, from the "permissions" object of the
// shared resource, e.g. {"permissions":{"epaper":["north-weekly","south-daily"]}}.
class PermissionManager(private val resourceManager: ResourceManager) {

    fun productsForPermission(permission: String): List<String>? {
        val products = resourceManager.getJSONObject("permissions")?.optJSONArray(permission)
            ?: return null
        return List(products.length()) { products.getString(it) }
    }
}
