/*
 * get indexes the array directly, so ids 0 to 13 are valid and any other id throws; format builds
 * on get.
 */
package com.nokia.mid.appl.raci;

// The game's texts by number; {0}, {1}... in a text take the arguments of format
public class Strings
{
    private static final String[] texts = new String[] {
        "Raci",
        "Accelerate: {0}\nAccelerate and turn left: {1} + {2}\nAccelerate and turn right: {3} + {4}\nTurn left: {5}\nTurn right: {6}\nBrake: {7}",
        "Back",
        "Continue",
        "DD.MM.YYYY",
        "Exit",
        "",
        "",
        "Top scores",
        "Top scores",
        "Instructions",
        "Instructions",
        "New game",
        "Time out"
    };

    public static String get(int id)
    {
        return Strings.texts[id];
    }

    public static String format(int id, String[] args)
    {
        String text = Strings.get(id);
        // Each argument i replaces every "{i}"; placeholders with no matching argument stay as
        // written.
        for(int i = 0; i < args.length; ++i)
        {
            String key = "{" + i + "}";
            int index = text.indexOf(key);
            while(index != -1)
            {
                text = text.substring(0, index) + args[i] + text.substring(index + key.length());
                // The search resumes after the inserted text, so an argument that itself contains
                // "{i}" is not replaced again and cannot loop forever.
                index = text.indexOf(key, index + args[i].length());
            }
        }

        return text;
    }
}
