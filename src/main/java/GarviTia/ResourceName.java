package GarviTia;

/**
 * Stores a qualified resource name and path.
 * This class allows the storage of the name, prefix and path of a resource.
 */
class ResourceName {
	public String name;
	public String prefix;
	public String path;
	public String qualifiedName;
	
	private String extraInfo;
	
	/**
	 * Default constructor for the ResourceName instance, initializes empty strings for all the fields.
	 */
	public ResourceName() {
		this.name = "";
		this.prefix = "";
		this.path = "";
		this.qualifiedName = "";
	}

	/**
	 * Constructor for the ResourceName instance, initializes relevant empty string fields for provide qualified name.
	 * @param qualifiedName A fully qualified name for the resource.
	 */
	public ResourceName(String qualifiedName) {
		// The name doubles as the qualified name, which is what setPrefix would give for an empty
		// prefix.
		this.name = qualifiedName;
		this.prefix = "";
		this.path = "";
		this.qualifiedName = qualifiedName;
	}

	/**
	 * Constructor for the ResourceName instance.
	 * @param prefix The prefix for the resource.
	 * @param name The name for the resource.
	 * @param path The path for the resource.
	 */
	public ResourceName(String prefix, String name, String path) {
		this.name = name;
		this.path = path;
		// setPrefix derives qualifiedName from name, so name must be assigned first.
		setPrefix(prefix);
	}

	/**
	 * Constructor for the ResourceName instance.
	 * @param prefix The prefix for the resource.
	 * @param name The name for the resource.
	 * @param path The path for the resource.
	 * @param qualifiedName The qualifiedName for the resource.
	 */
	public ResourceName(String prefix, String name, String path, String qualifiedName) {
		// qualifiedName is stored as given and is not rebuilt from prefix and name.
		this.name = name;
		this.prefix = prefix;
		this.path = path;
		this.qualifiedName = qualifiedName;
	}

	/**
	 * Constructor for the ResourceName instance, initializes the ResourceName instance with values from the input ResourceName.
	 * @param resourceName The ResourceName from which data is to be initialized.
	 */
	public ResourceName(ResourceName resourceName) {
		this.name = resourceName.name;
		this.prefix = resourceName.prefix;
		this.path = resourceName.path;
		this.qualifiedName = resourceName.qualifiedName;
	}

	/**
	 * Returns the full name of the resource.
	 * @return The full name of the resource, including its path.  Inserts a '/' between the name and the path if the path is missing a trailing '/'.
	 */
	public String getFullPath() {
		// E.g. path "a/b" and name "f" give "a/b/f"; path "a/" gives "a/f"; an empty path gives
		// "f".
		String fullPath = name;

		if (path.length() > 0 && !path.endsWith("/")) {
			fullPath = "/" + name;
		}
		
		fullPath = path + fullPath;

		return fullPath;
	}


	/**
	 * Sets the prefix for the resource.
	 * If the new prefix is empty, the full name updates to the same as the normal name of the resource.
	 * Otherwise, the name updates to be prefixed with "prefix:".
	 * @param prefix The prefix for the resource.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
		// prefix must be non-null. E.g. prefix "ns" and name "item" give "ns:item".
		if (this.prefix.length() > 0) {
			this.qualifiedName = this.prefix + ":" + this.name;
		}
		else {
			this.qualifiedName = this.name;
		}
	}

	/**
	 * Sets the name of the resource, while retaining the prefix.
	 * @param name The name for the resource.
	 */
	public void setName(String name) {
		this.name = name;
		// Re-applying the prefix rebuilds qualifiedName from the new name.
		setPrefix(this.prefix);
	}

	/**
	 * Indicates whether the specified name matches this resource.
	 * @param name The name to compare to this resource's names.
	 * @return Whether the names match.
	 */
	public boolean matchesName(String name) {
		// Matches the qualified name, the bare name or the full path, ignoring case. name must be
		// non-null because the last test calls a method on it.
		return this.qualifiedName.equalsIgnoreCase(name) 
			|| this.name.equalsIgnoreCase(name) 
			|| name.equalsIgnoreCase(this.getFullPath());
	}
}
