// Stand-in for the Nokia UI API's Sound, the phone's tone player, which no registry serves: it
// keeps the tone data it is given and plays nothing.
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
    }

    public void play(int loops)
    {
    }

    public void stop()
    {
    }
}
