/*
 * Plain holder of two strings plus headline and detail strings that start empty.
 */
package unnamed;

public final class StringPair 
{
    public String first;
    public String second;
    public String headline = "";
    public String detail = "";
}
