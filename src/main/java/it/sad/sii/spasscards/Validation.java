package it.sad.sii.spasscards;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;

// Una validazione letta dalla carta.
//
public class Validation implements SerializableData {

    /**
     * A single formatter shared by all validations. getTimestampAsString sets its time zone on
     * every call.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALIAN);
    
    public String timestamp = "";     // secondi dall'epoca UNIX, come stringa
    public int startNode = 0;
    public int carrier = 0;           // corriere
    public int line = 0;              // linea
    public int run = 0;               // corsa
    public String optObli = "";       // codice opzione
    public boolean hasDog = false;
    public boolean hasBike = false;
    public boolean hasObbFare = false;
    public boolean isCancelled = false;
    public int destinationNode = 0;   // zona di destinazione

    // Validazioni collegate (check-in / check-out).
    public Validation linkedCheckin = null;
    public Validation linkedCheckout = null;

    public int counter = 1;
    
    private DateTime dateTime = null;
    /**
     * -1 means the timestamp has not been parsed yet. A non-numeric timestamp is cached as 0.
     */
    private long time = -1;

    private Validation() {}
    
    // Restituisce il nome della zona come stringa (o il codice se sconosciuto).
    private String getNodeName(int node) {
        return isRailway() ?
               (Zones.trainZoneToName.containsKey(node) ? Zones.trainZoneToName.get(node) : String.valueOf(node))
               : (Zones.busZoneToName.containsKey(node) ? Zones.busZoneToName.get(node) : String.valueOf(node));
    }
    
    /**
     * Converts seconds to milliseconds: 1500000000 becomes 1500000000000.
     */
    private long getTimestampAsLong() {
    	//Il timestamp viene generato a partire dal tempo UNIX espresso in secondi
        return getTime() * 1000;
    }
    
    /** Restituisce una validazione contenente i dati del pacchetto contendente una validazione.
     *
     * @param data il pacchetto della validazione
     * @return la validazione, o null se il pacchetto e' vuoto
     */
    public static Validation create(String data) {
        Validation ret = null;
        if (data.length() != 0) {
            ret = new Validation();
            DateFormat dformat = new SimpleDateFormat("dd/MM/yyyy hh:MM", Locale.ITALIAN);

            if (data.substring(0, 10).length() != 0) {
                dformat.setTimeZone(TimeZone.getTimeZone("CET"));
            }

            int pointer = 0;
            ret.timestamp       = data.substring(pointer, pointer+=10);
            ret.startNode     = Integer.parseInt(data.substring(pointer, pointer+=6));     // s: startnode
            ret.carrier = Integer.parseInt(data.substring(pointer, pointer+=6));     // cccccc: carrier
            ret.line    = Integer.parseInt(data.substring(pointer, pointer+=6));     // llllll: line
            ret.run     = Integer.parseInt(data.substring(pointer, pointer+=4));     // rrrr: run

            if (data.length() >= 42) {
                ret.optObli     = data.substring(pointer, pointer+=4);     // codice opzione
                int obliCode = 0;
                // A non-numeric option is treated as 0 and sets no flag.
                try {
                    obliCode = Integer.parseInt(ret.optObli);
                } catch (NumberFormatException e) {}
                // Each listed code sets exactly one flag. Any other value, including sums such as
                // 12, sets none.
                switch (obliCode) {
                case 128:
                case 129:
                    ret.hasObbFare = true;
                    break;
                case 4:
                    ret.hasBike = true;
                    break;
                case 8:
                    ret.hasDog = true;
                    break;
                case 32:
                    ret.isCancelled = true;
                    break;
                }

                ret.destinationNode  = Integer.parseInt(data.substring(pointer, pointer+=6));     // zona di destinazione
            }
        }
        return ret;
    }

    /** Controlla se la carrier usata nella validazione e' una carrier ferroviaria o autobus.
     *
     */
    public boolean isRailway() {
        // Decides whether getNodeName looks up train zones or bus zones.
        return line == 778 || this.carrier == 99 || carrier == 50;
    }
    
    public String getDestinationNode() {
        return getNodeName(destinationNode);
    }

    public String getStartNode() {
        return getNodeName(startNode);
    }
    

    // Restituisce il codice del tempo in un formato numerico confrontabile con il tempo di un'altra validazione
    public long getTime() {
        if (time < 0) {
            try {
                time = Long.parseLong(timestamp);
            } catch (NumberFormatException e) {
                time = 0;
            }
        }
        return time;
    }
    
    /**
     * Cached after the first call and built in the JVM's default time zone.
     */
    public DateTime getTimestampAsDateTime() {
        if (dateTime == null) {
            this.dateTime = new DateTime(getTimestampAsLong());
        }
        return dateTime;
    }

    // Converte il timestamp in una stringa data/ora.
    public String getTimestampAsString() {
        String ret = "";
        // Any failure gives an empty string instead of an exception.
        try {
	        if (timestamp.length() != 0) {
	            long millis = getTimestampAsLong();
	            dateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
	            ret = dateFormat.format(new Date(millis));
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    public boolean hasDestination() {
        // Short records leave the destination at 0, so they report no destination.
        return destinationNode > 0;
    }
    
    public boolean hasOptions() {
        return isCancelled || hasBike || hasDog || hasObbFare;
    }
    
    // E' di fatto un check in se non ha una destinazione, ha stessa carrier, linea e corsa dell'altra
    // validazione, questa non ha opzioni ed e' stata fatta meno di un'ora prima o dopo.
    public boolean isPossiblyLinkedTo(Validation other) {
        // Times are in seconds, so 3600 is one hour, exclusive. Only the other validation must
        // lack options, and only this one must lack a destination, so the relation is not
        // symmetric.
        return destinationNode == 0
               && carrier == other.carrier
               && line == other.line
               && run == other.run
               && (!other.hasOptions())
               && Math.abs(other.getTime() - getTime()) < 3600;
    }

    /**
     * 1800 seconds is 30 minutes, exclusive. Options are not compared.
     */
    public boolean sameValidation(Validation other) {
        return (carrier == other.carrier) &&
               (startNode == other.startNode) &&
               (line == other.line) &&
               (run == other.run) &&
               (destinationNode == other.destinationNode) &&
               (Math.abs(other.getTime() - getTime()) < 1800);
    }
}
