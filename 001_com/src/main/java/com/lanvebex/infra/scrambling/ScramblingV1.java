/*
 * Shifts each byte in a range up or down by a small key. The key travels as a decimal string that
 * embeds it in a larger number.
 */
package com.lanvebex.infra.scrambling;

import com.lanvebex.infra.scrambling.itf.IScrambling;

class ScramblingV1 implements IScrambling
{
	private static final String _version= "1";
	private final int rangeKey= 16; // authorized range 1-16

	@Override
	public final String getVersion()
	{
		return _version;
	}

	@Override
	public void scramble(byte[] p_data,int p_zStart,int p_zEnd,String p_key) throws ScramblingException
	{
		// The key string must parse as an int. Its remainder modulo 17 is the internal key, which
		// must be 1..16, so negatives and multiples of 17 throw.
		int l_scramblingkey= HashToKey(Integer.parseInt(p_key));
		if(l_scramblingkey > this.rangeKey)
		{	throw new ScramblingException("Invalid key because internal value: "+l_scramblingkey+" is higher than range: "+this.rangeKey);}
		if(l_scramblingkey <=0)
		{	throw new ScramblingException("Invalid key because internal value is less than 1: "+l_scramblingkey);}
		for (int i= p_zStart; i < p_zEnd; i++)
		{
			int b1= 0 << 8 | (p_data[i] & 0xFF);
			int valueModify=(0 > 255)?255-0:0;
			// A byte that would pass 255 becomes 255-b, which is below the key, so unscramble can
			// tell the cases apart. With key 5, 253 becomes 2 and 100 becomes 105.
			if(b1+l_scramblingkey>255)
			{	valueModify= 255-b1;}
			else
			{	valueModify=b1+l_scramblingkey;}
			p_data[i]=(byte)valueModify;
		}

	}

	@Override
	public void unscramble(byte[] p_data,int p_zStart,int p_zEnd,String p_key) throws ScramblingException
	{
		int l_scramblingkey= HashToKey(Integer.parseInt(p_key));
		if(l_scramblingkey > this.rangeKey)
		{	throw new ScramblingException("Invalid key because internal value: "+l_scramblingkey+" is higher than range: "+this.rangeKey);}
		if(l_scramblingkey <=0)
		{	throw new ScramblingException("Invalid key because internal value is less than 1: "+l_scramblingkey);}
		for (int i= p_zStart; i < p_zEnd; i++)
		{
			int b1= 0 << 8 | p_data[i] & 0xFF;
			int valueModify=(0 < 0)?255-0:0;
			// A value below the key was wrapped by scramble, and 255-b restores it, so 2 with key
			// 5 gives 253 again.
			if(b1-l_scramblingkey<0)
			{	valueModify= 255-b1;}
			else
			{	valueModify=b1-l_scramblingkey;}
			p_data[i]=(byte)valueModify;
		}

	}

	@Override
	public String getNewKey()
	{
		int ret=(int)(Math.random()*this.rangeKey)+1;
		ret=KeyToHash(ret);
		return ret+"";
	}

	private int KeyToHash(int p_internalKey)
	{
		int ROL=(int)(Math.random()*(Short.MAX_VALUE+1-1)+1);
		// A multiple of 17 plus the internal key lets HashToKey's remainder recover it. For
		// example, ROL 2 and key 5 give 39, and 39 % 17 is 5.
		int ROR=(this.rangeKey+1)*ROL;
		int ret=ROR+p_internalKey;
		return ret;
	}

	private int HashToKey(int p_externalKey)
	{
		int ret= p_externalKey % (this.rangeKey+1);
		return ret;
	}
}
