package GarviTia;

import java.util.ArrayList;

/**
 * A growable list of long values (sizes and times of a 7z header).
 */
class LongList extends ArrayList<Long>
{
}
