package it.sad.sii.spasscards;

import java.util.Date;

// Dati fissi (non modificabili) del contratto memorizzato sulla carta.
//
public class FixedContractData implements SerializableData {

    public int dataversion;
    public String ctype;
    public String cnumber;
    public int emitid;   // L'ID Azienda che ha EMESSO la carta
    public String surname;
    public String name;
    public String sex;
    public Date birthDate;
    public int language;

    public FixedContractData() {
        this.cnumber = "";
        this.surname = "";
        this.name = "";
        this.sex = "";
    }

    /**
     * Parses a fixed-width record: version (2), type (2), number (12) and issuer id (4), then
     * surname, name, sex (1), birth date (8) and language (1). A record that is too short throws
     * StringIndexOutOfBoundsException, and a non-numeric numeric field throws
     * NumberFormatException.
     */
    public static FixedContractData create(String data) {
        FixedContractData ret = new FixedContractData();

        int pointer = 0;
        ret.dataversion = Integer.parseInt(data.substring(pointer, pointer+=2));
        ret.ctype       = data.substring(pointer, pointer+=2);
        ret.cnumber     = data.substring(pointer, pointer+=12);
        ret.emitid      = Integer.parseInt(data.substring(pointer, pointer+=4));

        // Il campo lunghezza del surname puo' mancare. Ci sono due possibili formati di carta: questo l'hack.
        try {
            // The pointer has already moved past the three characters when parseInt fails, so the
            // catch has to reset it.
            int surnameLength = Integer.parseInt(data.substring(pointer, pointer += 3));
            ret.surname   = data.substring(pointer, pointer += surnameLength);
        } catch (NumberFormatException e){
            // campo lunghezza assente: il surname occupa 30 caratteri a partire dalla posizione 20
            pointer = 20;
            ret.surname   = data.substring(pointer, pointer += 30);
        }
        // lunghezza (se presente, altrimenti 1) e nome
        int nameLength = 1;
        try {
            // The pointer moves only after a successful parse. With no length prefix, the name is
            // read as a single character starting at the same position.
            nameLength = Integer.parseInt(data.substring(pointer, pointer + 3));
            pointer += 3;
        } catch (NumberFormatException e){}
        ret.name        = data.substring(pointer, pointer += nameLength);
        ret.sex         = data.substring(pointer, pointer += 1);
        ret.birthDate   = ContractData.stringToDate(data.substring(pointer, pointer += 8));
        ret.language    = Integer.parseInt(data.substring(pointer, pointer += 1));
        return ret;
    }
}
