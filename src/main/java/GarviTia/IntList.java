package GarviTia;

import java.util.ArrayList;

/**
 * A growable list of int values (indexes, counts and CRCs of a 7z header).
 */
class IntList extends ArrayList<Integer>
{
}
