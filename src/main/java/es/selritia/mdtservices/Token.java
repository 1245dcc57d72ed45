package es.selritia.mdtservices;

import java.security.MessageDigest;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Builds and checks minute-based tokens. The pass, then the UTC time as ddMMyy.HHmm, then the pass
 * again are hashed with SHA-256 and written as uppercase hex.
 */
public class Token {

	private String pass = null;
	private MessageDigest messageDigest;

	private final static String ALGORITMO_HASH_A_USAR = "SHA-256";

	//	Residentes
	private final static String DEFAULT_PASS_PART1 = "<DEFAULT_PASS_PART1>";
	private final static String DEFAULT_PASS_PART2 = "<DEFAULT_PASS_PART2>";
	private final static String DEFAULT_PASS_PART3 = "<DEFAULT_PASS_PART3>";
	
	//	Constructor
	public Token(){
		// The three parts are joined in reverse order, part 3 first.
		pass = DEFAULT_PASS_PART3 + DEFAULT_PASS_PART2 + DEFAULT_PASS_PART1;
		try{
			messageDigest = MessageDigest.getInstance(ALGORITMO_HASH_A_USAR);
		} catch(Exception ex){
			System.out.println(ex.getMessage());
			this.messageDigest = null;
		}

	}

	//	Constructor
	public Token(String pass){
		this.pass = pass;
		try{
			messageDigest = MessageDigest.getInstance(ALGORITMO_HASH_A_USAR);
		} catch(Exception ex){
			System.out.println(ex.getMessage());
			this.messageDigest = null;
		}
	}

	//	Getters y Setters
	public String getPass() {
		return pass;
	}
	public void setPass(String pass) {
		this.pass = pass;
	}


	//	Métodos	Públicos
	public String getHashToken(){
		String ret = null;
		try{
			// Uses the current UTC minute with no offset. Returns null if anything fails.
			ret = getHashToken(0, false,  new DateTime(DateTimeZone.UTC));
		} catch(Exception ex){
			System.out.println(ex.getMessage());
		}
		return ret;
	}


	/**
	 * Returns null if building, hashing or encoding throws.
	 */
	private String getHashToken(int minutosOffset, boolean PorMenos, DateTime dtAux){

		String ret = null;
		String tokenAuxiliar = "";
		try{

			// The same MessageDigest is reused by every call, so it is reset before each update.
			// Calls on one Token must not overlap.
			tokenAuxiliar = construyeStringToken(minutosOffset, PorMenos, dtAux);

			//	Hash para la comprobación

			//	Reseteo por si ya existe
			this.messageDigest.reset();

			//	Añade la cadena de bytes
			this.messageDigest.update(tokenAuxiliar.getBytes("utf8"));

			//	Hashea
			byte[] resumen = this.messageDigest.digest();

			//	Lo convierto a HEX
			StringBuilder hexString = new StringBuilder();
			// Each byte becomes two uppercase hex digits, so the 32-byte digest gives 64
			// characters.
			for (byte b : resumen){
				hexString.append(String.format("%02X", b));
			}

			//	Salida
			ret = hexString.toString();
		} catch(Exception ex){

		}
		return ret;

	}

	//	isHashValid
	public boolean isHashValid(String hashNow, int offSet){
		// Accepts a hash made within offSet minutes of now. The order tried is 0, -1, +1, -2, +2
		// and so on, up to 2*offSet+1 hashes. For example, offSet 2 tries 5 minutes. A null hash
		// or a negative offset gives false.
		boolean ret = false;

		//	Siempre que haya hash que comprobar y un offset válido
		if ((hashNow != null) && (offSet >= 0)){
			try{

				// The time is taken once, so every candidate is relative to the same instant. The
				// comparison is case-sensitive, so hashNow must be uppercase hex.
				String hTemp = null;
				//	La fecha UTC
				DateTime dtUTC = new DateTime(DateTimeZone.UTC);

				//	Comprueba primero por menos
				//	Si offset == 0 no hace falta restar ni sumar tiempo
				for(int i = 0; i <= offSet; i++){

					//	Restamos tiempo
					if (i > 0){
						//	Recojo el HashToken
						hTemp = this.getHashToken(i, true, dtUTC);

						//	Si es verdadero acabo
						if ((hTemp != null) && hTemp.equals(hashNow)){
							return true;
						}
					}

					//	Sumamos tiempo
					hTemp = this.getHashToken(i, false, dtUTC);
					//	Si es verdadero acabo
					if ((hTemp != null) && hTemp.equals(hashNow)){
						return true;
					}
				}


			} catch(Exception ex){
				System.out.println(ex.getMessage());
			}
		}

		return ret;
	}

	//	Crea la cadena de token
	private String construyeStringToken(int minutosOffset, boolean PorMenos, DateTime dtAux){

		// Stays null if formatting throws.
		String ret = null;

		try{

			if (PorMenos){
				// Seconds are dropped, so a token stays the same for the whole minute. At 00:01,
				// an offset of 2 back gives 23:59 of the previous day, so the date digits change
				// too.
				ret = this.pass + dtAux.plusMinutes(minutosOffset * -1).toString("ddMMyy" + "." + "HHmm") + this.pass;
			} else{
				ret = this.pass + dtAux.plusMinutes(minutosOffset).toString("ddMMyy" + "." + "HHmm") + this.pass;
			}



		} catch(Exception ex){
		}

		return ret;

	}




}
