/*
 * Names itself ASPX Code Builder; everything else is inherited from CodeBuilder.
 */
package GarviTia;

class AspxCodeBuilder extends CodeBuilder {

  @Override
  public String getName(){
    return "ASPX Code Builder";
  }

}
