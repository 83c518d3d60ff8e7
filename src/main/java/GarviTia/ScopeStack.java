package GarviTia;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for tracking variables within scopes.
 */
class ScopeStack
{
	/**
	 * Current "stack" of scopes.
	 */
	private List<List<NamedItem>> scopes;

	/**
	 * Currently available scope.
	 */
	private List<NamedItem> currentScope;

	/**
	 * Number of nested scopes to create once the next name is added.
	 */
	private int pendingPushes;
	
	/**
	 * Makes an empty scope stack.
	 */
	public ScopeStack()
	{
		scopes = new ArrayList<List<NamedItem>>();
		pendingPushes = 0;
	}
	
	/**
	 * Returns the current scope instance for interrogation.
	 * @return Current scope instance.
	 */
	public List<NamedItem> getCurrentScope()
	{
		return currentScope;
	}
	
	/**
	 * Clears out all scopes.
	 */
	public void clear()
	{
		scopes.clear();
		currentScope = null;
		pendingPushes = 0;
	}
	
	/**
	 * Adds an item to the scope, pushing a new scope if required (including empty scopes from pending pushes). 
	 * @param item Item to add to the scope.
	 */
	public void addEntry(NamedItem item)
	{
		// Pushes are only counted until an item is added, so scopes with no entries cost nothing
		// until then.
		if (currentScope == null)
		{
			// create new scopes for any pending pushes
			if (pendingPushes > 0)
			{
				// last pend push is implied, so skip
				for (int i = 0; i < pendingPushes - 1; i++)
				{
					scopes.add(null);
				}
				pendingPushes = 0;
			}
			else if (!scopes.isEmpty() && scopes.get(scopes.size() - 1) == null)
			{
				// back in an empty placeholder scope, so it is replaced by the new scope
				scopes.remove(scopes.size() - 1);
			}
			
			currentScope = new ArrayList<NamedItem>();
			scopes.add(currentScope);
		}
		currentScope.add(item);
	}
	
	/**
	 * Pushes a new scope.
	 */
	public void pushScope()
	{
		currentScope = null;
		pendingPushes++;
	}
	
	/**
	 * Pops the current scope.
	 */
	public void popScope()
	{
		// A pop while pushes are pending cancels one of them. Only when the last pending push is
		// cancelled does the current scope revert to the top stored scope, and nothing is removed.
		boolean pendingPopped = false;
		if (pendingPushes > 0)
		{
			// consume a pending first
			pendingPushes--;
			
			// exit out if all pending pushes processed
			if (pendingPushes != 0)
			{
				return;
			}
			
			pendingPopped = true;
		}
		
		int scopeCount = scopes.size();
		
		// remove the last entry from the scopes
		if (!pendingPopped && scopeCount > 0)
		{
			scopeCount--;
			scopes.remove(scopeCount);
		}
		
		// update current scope
		currentScope = scopeCount > 0 ? scopes.get(scopeCount - 1) : null;
	}
	
	/**
	 * Attempts to locate an item of the given name with the current scope.
	 * @param name Name of the item to locate.
	 * @return Matching item found, or <b>null</b> if item was not found.
	 */
	public NamedItem findByName(String name)
	{
		if (name == null)
		{
			name = "";
		}
		
		// start at current scope and work backwards
		for (int i = scopes.size() - 1; i >= 0; i--)
		{
			List scope = scopes.get(i);
			if (scope != null)
			{
				for (int ii = 0; ii < scope.size(); ii++)
				{
					NamedItem variable = (NamedItem)scope.get(ii);
					
					if (name.equals(variable.getName()))
					{
						return variable;
					}
				}
			}
		}
		
		// not found
		return null;
	}
}
