package GarviTia;

import java.util.ArrayList;

/**
 * Packed streams of a 7z archive, in archive order.
 */
class PackStreamList extends ArrayList<PackStreamInfo>
{
}
