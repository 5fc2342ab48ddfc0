package cc.talrerio.kkjl.ui.comp

/**
 * Path data on a 24x24 grid; fillFirst allows filling only paths[0]. label tells a person what the
 * glyph stands for (read out as its content description).
 */
class KkIcon(val paths: Array<String>, val fillFirst: Boolean = false, val label: String = "")
