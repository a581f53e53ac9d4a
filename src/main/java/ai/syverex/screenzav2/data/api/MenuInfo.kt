/*
 * Describes one menu, and Gson maps the snake_case keys theme_id and layout_config onto camelCase
 * properties.
 */
package ai.syverex.screenzav2.data.api

import com.google.gson.annotations.SerializedName

data class MenuInfo(
        val id: String?,
        val name: String?,
        @SerializedName("theme_id") val themeId: String?,
        val status: String?,
        @SerializedName("layout_config") val layoutConfig: Any?
)
