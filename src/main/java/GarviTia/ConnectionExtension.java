package GarviTia;

public interface ConnectionExtension extends ConnectionComponent
{
}
