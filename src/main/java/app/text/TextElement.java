/*
 * Text element whose constructors only pass through to BaseText.
 */
package app.text;

public class TextElement extends BaseText
{
    public TextElement()
    {
        super();
    }  
    
    public TextElement(String string)
    {
        super(string);
    }  
}
