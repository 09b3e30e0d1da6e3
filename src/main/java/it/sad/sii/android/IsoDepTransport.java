package it.sad.sii.android;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import it.sad.sii.spasscards.MifareDesfire;
import it.sad.sii.util.CardChannel;

import java.io.IOException;

/**
 * Encapsulates android ISODEP communication primitives.
 */
public final class IsoDepTransport implements CardChannel
{
	/**
	 * The IsoDep this transport uses.
	 */
	private final IsoDep isoDep;
	
	/**
	 * Holds whether the Android-Desfire communication must be wrapped into the ISO 7816 wrapping
	 * or not.
	 * 
	 * Initialized to "true"; if the card answers a wrapped command with a single byte or with
	 * 0x6f 0x00, the Desfire commands are sent unwrapped from then on.
	 */
	private boolean wrapCommands;
	
	/**
	 * Constructor for a new IsoDepTransport.
	 * @param isoDep The IsoDep instance to wrap with this IsoDepTransport
	 */
	public IsoDepTransport(final IsoDep isoDep)
	{
		this.isoDep = isoDep;
		
		// ISO 7816 wrapping of Desfire command is assumed true initially.
		wrapCommands = true;
	}
	
	/**
	 * Returns null when the tag lacks the IsoDep tech or building the MifareDesfire throws.
	 */
	public MifareDesfire openDesfire(final Tag tag)
	{
		MifareDesfire desfire = null;
		try
		{
			// Verifying the tag has the IsoDep tech and building a MifareDesfire upon it if it does.
			boolean hasIsoDep = false;
			for (final String tech : tag.getTechList())
			{
				if (tech.equals(IsoDep.class.getName()))
				{
					hasIsoDep = true;
					break;
				}
			}
			if (hasIsoDep)
			{
				desfire = new MifareDesfire(this, tag.getId());
			}
			
		}
		catch(final Exception ex)
		{
		}
		return desfire;
	}

	// Public interface.
	@Override
	public boolean connect() 
	{
		try
		{
			isoDep.connect();
			// Each transceive fails with an IOException after 500 ms without an answer.
			isoDep.setTimeout(500);
			return true;
		}
		catch (final IOException e)
		{
			return false;
		}
	}

	/**
	 * Closes the IsoDep quietly: a failing close leaves nothing to do.
	 */
	@Override
	public void close()
	{
		try
		{
			isoDep.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Transceive wrapper.
	 * 
	 * When the commands are wrapped, the response is unwrapped: the Desfire status byte that
	 * follows 0x91 is moved in front of the returned data.
	 */
	@Override
	public byte[] transceive(final byte[] command)
	{
		try
		{
			if (wrapCommands)
			{
				final byte desfireInstructionByte = command[0];
				// The command must hold at least one byte. A wrapped APDU is 90, INS, 00, 00, Lc,
				// then the data, then Le 00 only when there is data. Example: {6A,01,02} becomes
				// 90 6A 00 00 02 01 02 00.
				final byte[] toSend = new byte[command.length > 1 ? command.length + 5: command.length + 4];

				toSend[0] = (byte)0x90;
				toSend[1] = desfireInstructionByte;
				toSend[2] = (byte)0x00;
				toSend[3] = (byte)0x00;
				toSend[4] = (byte)(command.length - 1);

				System.arraycopy(command, 1, toSend, 5, (command.length - 1));
				
				if (command.length > 1)
				{
					toSend[toSend.length - 1] = (byte)0x00;
				}
				final byte[] result = isoDep.transceive(toSend);
				
				// The card rejected wrapping, so wrapping is switched off. This call returns null,
				// and the command must be sent again, now unwrapped.
				if ((result.length == 1) || ((result.length == 2) && (result[0] == (byte)0x6f) && (result[1] == (byte)0x00)))
				{
					wrapCommands = false;
					return null;
				}
				else
				{
					final int statusIndex = result.length - 2;
					if (statusIndex < 0)
					{
						return null;
					}
					else if (result[statusIndex] == (byte)0x91)
					{
						// Example: the response D1 D2 91 00 becomes 00 D1 D2.
						final byte[] retval = new byte[result.length - 1];
						retval[0] = result[statusIndex + 1];
						System.arraycopy(result, 0, retval, 1, (result.length - 2));

						return retval;
					}
				}
				
				// Any response not ending in 91 xx yields null.
				return null;
			}
			else
			{
				// Non-wrapped Desfire exchange.
				return isoDep.transceive(command);
			}
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	public boolean isConnected()
	{
		return isoDep.isConnected();
	}

	@Override
	public void disconnect()
	{
		try
		{
			isoDep.close();
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Rethrows the passed exception unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		// The cast is erased, so the original exception is thrown unchanged. The return type lets
		// callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
