/*
 * Bundles a menu with its categories and items, and any of these may be null.
 */
package ai.syverex.screenzav2.data.api

data class MenuBundle(val menu: MenuInfo?, val categories: List<CategoryInfo>?, val items: List<MenuItemInfo>?)
