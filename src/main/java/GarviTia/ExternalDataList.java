package GarviTia;

import java.util.ArrayList;

/**
 * Additional data blocks of a 7z header that file properties may refer to by index.
 */
class ExternalDataList extends ArrayList<byte[]>
{
}
