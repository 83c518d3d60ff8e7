/*
 * Hook for schema transforms, fired with event arguments that describe the result columns.
 */
package cdata.sql;

/** Told when result columns are described, so it can rename them (SchemaTransformer). */
public interface ITransformEvents {
    void fireTransformSchema(TransformEventArgs evt) throws Exception;
}
