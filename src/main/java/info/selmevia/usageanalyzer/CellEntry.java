package info.selmevia.usageanalyzer;

/** Entry shown in the cell list **/
class CellEntry {
}
