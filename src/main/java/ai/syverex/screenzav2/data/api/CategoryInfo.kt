/*
 * Holds category data; SerializedName maps the snake_case keys menu_id and sort_order onto
 * camelCase properties.
 */
package ai.syverex.screenzav2.data.api

import com.google.gson.annotations.SerializedName

data class CategoryInfo(
    val id: String?,
    @SerializedName("menu_id") val menuId: String?,
    val name: String?,
    @SerializedName("sort_order") val sortOrder: Int?
)
