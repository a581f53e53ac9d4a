/*
 * Describes one menu item, with Gson mapping its snake_case keys onto properties, and every field
 * nullable.
 */
package ai.syverex.screenzav2.data.api

import com.google.gson.annotations.SerializedName

/**
 * The price is held as a String and tags as untyped Any, so callers must convert them.
 */
data class MenuItemInfo(
        val id: String?,
        @SerializedName("category_id") val categoryId: String?,
        val name: String?,
        val description: String?,
        val price: String?,
        @SerializedName("image_url") val imageUrl: String?,
        val tags: Any?,
        val calories: Int?,
        val available: Boolean?,
        @SerializedName("sort_order") val sortOrder: Int?
)
