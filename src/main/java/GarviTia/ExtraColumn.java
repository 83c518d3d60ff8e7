package GarviTia;

/** A column a system table shows after its own; sys_sqlinfo has none. */
class ExtraColumn {
}
