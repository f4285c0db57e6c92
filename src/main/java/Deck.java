/*
 * Deals random cards without repeats. shuffle() only resets count, and each draw asks
 * Card.randomCard for codes until one not yet dealt this round, then records it in cards. save and
 * load write and read the dealt codes between the marker ints -433 and -442.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Deck {

	public int[] cards = new int[52];

	public int count;

	public void shuffle(){
		count=0;
	}
	public Card draw()
	{
		return Card.decode(drawUniqueCode());
	}
	
	public int drawUniqueCode(){
		int code;
		// Retries until the code is unused, so callers should check remaining() > 0 first.
		do {
			code = Card.randomCard();
		} while(contains(code));
		cards[count++] = code;
		return code;
	}
	
	public boolean contains(int code){
		for(int i=0;i<count;i++){
			if(code == cards[i])return true;
		}
		return false;
	}
	
	public int remaining(){
		return 52 - count;
	}
	
	public void save(DataOutputStream dos) throws Exception{
		dos.writeInt(-433);
		for(int i=0;i<count;i++){
			dos.writeInt(cards[i]);
		}
		dos.writeInt(-442);
	}
	public void load(DataInputStream dis) throws Exception{
		int c=0; int loaded = 0;
		if(dis.readInt() != -433)throw new Exception("Card pack data format incorrect");
		while((c = dis.readInt()) != -442){
			if(loaded >= 52){
				throw new Exception("Saved data format incorrect!");
			}
			cards[loaded++]= c;
		}
		count = loaded;
		
	}
	
}
