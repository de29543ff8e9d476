/*
 * Converts email rel URIs to the three Types values and back.
 */
package Contacts;

public final class EmailTypes
{
	public enum Types
	{
		Work,
		Home,
		Other
	}

	public static String separator = "~|~";

	/**
	 * A null rel, or any rel other than work or home, becomes Other.
	 */
	public static Types fromRel(String rel)
	{
		if (rel != null)
		{
			if (rel.equals("http://schemas.google.com/g/2005#work"))
				return Types.Work;
			else if (rel.equals("http://schemas.google.com/g/2005#home"))
				return Types.Home;
		}
		return Types.Other;
	}
	
    /**
     * Other maps to the #other rel, so fromRel(toRel(t)) returns t for each of the three types.
     */
    public static String toRel(Types type) {
        switch (type) {
        case Work:
            return "http://schemas.google.com/g/2005#work";
        case Home:
            return "http://schemas.google.com/g/2005#home";
        default:
            return "http://schemas.google.com/g/2005#other";
        }
    }
}
