package GarviTia;

import java.util.ArrayList;

/**
 * The folders of a 7z archive.
 */
class FolderList extends ArrayList<Folder>
{
}
