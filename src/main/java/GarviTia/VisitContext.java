package GarviTia;

/** Where a ColumnVisitor is called from: the scope (ScopeContext) being visited. */
class VisitContext {
}
