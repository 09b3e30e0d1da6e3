/*
 * Holds two fixed tables that map numbered zones to place names, one for bus and one for train,
 * and derives from each a reverse table that maps every slash-separated name variant to its zone
 * number as a string. The static block fills both number-to-name tables first and only then builds
 * the reverse tables, so each reverse table is a one-time copy made at class load. getNodes picks
 * the reverse table for a mode and getNames flattens the keys of such a table into an array. All
 * state is static and shared by every caller, and no lookup method rebuilds anything after class
 * load.
 */
package it.sad.sii.spasscards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Has only static fields and static methods, so every caller works on the same shared tables
 * whether or not it creates an instance.
 */
public class Zones {

    /**
     * Keys are single name variants and values are zone numbers in decimal, such as "Bozen" mapped
     * to "4001". The "= null" initializers run in textual order before the static block below, so
     * the block's assignments are the ones that remain. If the block were moved above these
     * declarations, these initializers would run last and reset both reverse tables to null after
     * they were built.
     */
    private static Hashtable<String, String> trainNameToZone = null;
    /**
     * The bus counterpart of the train table above, returned by getNodes(false).
     */
    private static Hashtable<String, String> busNameToZone = null;
    /**
     * Public and mutable. A put or remove by other code after class load changes lookups by
     * number, but trainNameToZone keeps the names copied out of this table at class load.
     */
    public static Hashtable<Integer, String> trainZoneToName = new Hashtable<Integer, String>();
    /**
     * The same number can name different places in the two modes, so a number must be looked up in
     * the table of its own mode. Zone 18 is "Prato allo Stelvio/Prad am Stilfserjoch" here but
     * "Spondigna/Spondinig" in the train table.
     */
    public static Hashtable<Integer, String> busZoneToName = new Hashtable<Integer, String>();

    static {
        // Put order has no effect because a Hashtable keeps no insertion order. A put whose number
        // is already present replaces the earlier name, so a repeated number keeps only its last
        // name.
        busZoneToName.put(7070, "Monte S. Caterina/Katharinaberg");
        busZoneToName.put(2121, "Malles/Mals");
        busZoneToName.put(303, "Lazfons");
        busZoneToName.put(101, "Vallelunga/Langtaufers");
        busZoneToName.put(3031, "Tre Cime di Lavaredo/Drei Zinnen");
        busZoneToName.put(2122, "Nauders");
        busZoneToName.put(910, "Fundres/Pfunders");
        busZoneToName.put(708, "Mareta/Mareit");
        busZoneToName.put(405, "Marebbe/Enneberg");
        // "Weissenbach" is also the second part of zone 955's name further down. busNameToZone
        // therefore holds one zone for that variant, and which of 203 or 955 it gets depends on
        // the order in which reverse visits the keys. "Rio Bianco" and "Rio Bianco Valle Aurina"
        // stay separate keys.
        busZoneToName.put(203, "Rio Bianco/Weissenbach");
        busZoneToName.put(2123, "Martina Cunfin");
        busZoneToName.put(305, "Villandro/Villanders");
        busZoneToName.put(204, "Pennes/Pens");
        busZoneToName.put(710, "Racines/Ratschings");
        busZoneToName.put(205, "Passo Pennes/Penserjoch");
        busZoneToName.put(7781, "Mezzavia/Halbweg");
        busZoneToName.put(409, "Pederù");
        busZoneToName.put(814, "Rodengo/Rodeneck");
        busZoneToName.put(713, "Val di Giovo/Jaufental");
        busZoneToName.put(9299, "Fortezza/Franzensfeste");
        busZoneToName.put(7077, "Plan/Pfelders");
        busZoneToName.put(2027, "Val Fiscalina/Fischleintal");
        busZoneToName.put(310, "Barbiano/Barbian");
        busZoneToName.put(108, "Tubre/Taufers");
        busZoneToName.put(9200, "Vigo di Fassa");
        busZoneToName.put(2231, "Naturno/Naturns");
        busZoneToName.put(817, "Alpe di Rodengo/Rodenecker Alm");
        busZoneToName.put(716, "Campo di Trens/Freienfeld");
        busZoneToName.put(615, "Lago di Caldaro/Kalterersee");
        // Both parts of this name are identical, so reverse puts "San Giovanni di Fassa" twice
        // with the same zone 9201. That leaves a single entry, and getNames lists the name once.
        busZoneToName.put(9201, "San Giovanni di Fassa/San Giovanni di Fassa");
        busZoneToName.put(2232, "Rablà/Rabland");
        busZoneToName.put(616, "Ora/Auer");
        busZoneToName.put(414, "S. Martino in Badia/St. Martin in Thurn");
        busZoneToName.put(313, "Premesa/Brembach");
        busZoneToName.put(9202, "Pozza di Fassa/Pozza di Fassa");
        busZoneToName.put(2233, "Parcines Cascata/Partschins Wasserfall");
        busZoneToName.put(718, "S. Giacomo in Val di Vizze/St. Jakob Pfitsch");
        busZoneToName.put(213, "Valdurna/Durnholz");
        busZoneToName.put(9203, "Pera di Fassa/Pera di Fassa");
        busZoneToName.put(921, "Falzes/Pfalzen");
        busZoneToName.put(719, "Passo Vizze/Pfitscher Joch");
        busZoneToName.put(618, "Montagna/Montan");
        busZoneToName.put(416, "Passo delle Erbe/Würzjoch");
        // Only "/" splits a name, so spaces stay inside a variant. This entry yields the two keys
        // "Curon Venosta Resia" and "Graun Reschen", each mapped to "12".
        busZoneToName.put(12, "Curon Venosta Resia/Graun Reschen");
        busZoneToName.put(9204, "Mazzin di Fassa");
        busZoneToName.put(2235, "Velturno/Feldthurns");
        busZoneToName.put(316, "Bulla-Passo Pinei/Pufels-Panidersattel");
        busZoneToName.put(13, "S. Valentino alla Muta/St. Valentin auf der Haide");
        busZoneToName.put(9205, "Campestrin di Fassa");
        busZoneToName.put(3044, "Passo Fedaia/Fedaiapass");
        busZoneToName.put(721, "Camminata/Kematen");
        busZoneToName.put(418, "Pederoa");
        busZoneToName.put(317, "Ortisei/St. Ulrich");
        busZoneToName.put(216, "Moarhäusl");
        busZoneToName.put(2035, "Selva in Val Gardena/Wolkenstein");
        busZoneToName.put(116, "Stelvio/Stilfs");
        busZoneToName.put(9207, "Campitello di Fassa");
        busZoneToName.put(622, "Aldino/Aldein");
        busZoneToName.put(420, "Badia/Abtei");
        busZoneToName.put(319, "S. Cristina/St. Christina");
        busZoneToName.put(9208, "Canazei");
        busZoneToName.put(825, "Valles/Vals");
        busZoneToName.put(421, "La Villa/Stern");
        busZoneToName.put(17, "Sluderno/Schluderns");
        busZoneToName.put(9209, "Alba");
        busZoneToName.put(422, "S. Cassiano/St. Kassian");
        busZoneToName.put(18, "Prato allo Stelvio/Prad am Stilfserjoch");
        busZoneToName.put(9210, "Penia");
        busZoneToName.put(2039, "Monguelfo/Welsberg");
        busZoneToName.put(221, "Sarentino/Sarnthein");
        busZoneToName.put(9211, "Pordoi");
        busZoneToName.put(727, "Vipiteno/Sterzing");
        busZoneToName.put(626, "Trodena/Truden");
        busZoneToName.put(424, "Corvara");
        busZoneToName.put(121, "Passo Stelvio/Stilfserjoch");
        busZoneToName.put(9212, "Arabba");
        busZoneToName.put(2243, "Coldrano/Goldrain");
        busZoneToName.put(425, "Passo Campolongo");
        busZoneToName.put(223, "Campolasta/Astfeld");
        busZoneToName.put(122, "Solda/Sulden");
        busZoneToName.put(9011, "Passo Mendola/Mendelpass");
        busZoneToName.put(729, "Fleres/Pflersch");
        busZoneToName.put(628, "Anterivo/Altrei");
        busZoneToName.put(831, "Scaleres/Schalders");
        busZoneToName.put(9215, "Cimabanche/Im Gemärk");
        busZoneToName.put(9013, "Cavalese");
        busZoneToName.put(428, "Passo Gardena/Grödnerjoch");
        busZoneToName.put(327, "Tiso/Teis");
        busZoneToName.put(226, "Rio Ega/Eggenbach");
        busZoneToName.put(9014, "Predazzo");
        busZoneToName.put(2247, "Redagno/Radein");
        busZoneToName.put(631, "Auna di Sotto/Unterinn");
        busZoneToName.put(429, "Plan de Gralba");
        busZoneToName.put(227, "Ponte Nova/Birchabruck");
        busZoneToName.put(9015, "Tesero");
        busZoneToName.put(430, "Passo Sella/Sellajoch");
        busZoneToName.put(9016, "Panchià");
        busZoneToName.put(330, "S. Pietro Funes/St. Peter Villnöss");
        busZoneToName.put(634, "Collalbo/Klobenstein");
        busZoneToName.put(129, "Martello Paese/Martell Dorf");
        busZoneToName.put(9018, "Soprabolzano/Oberbozen");
        busZoneToName.put(2049, "Tulves/Tulfers");
        busZoneToName.put(938, "Gais");
        busZoneToName.put(837, "Tiles-Scezze/Tils-Tschötsch");
        busZoneToName.put(636, "Auna di Sopra/Oberinn");
        busZoneToName.put(232, "Ega/Eggen");
        busZoneToName.put(131, "S. Maria alla Fonderia/Maria Schmelz");
        busZoneToName.put(7001, "Slingia/Schlinig");
        busZoneToName.put(2557, "La Capanna/Halslhütte");
        busZoneToName.put(133, "Martello di Dentro/Innermartell");
        busZoneToName.put(9022, "Ziano di Fiemme");
        busZoneToName.put(639, "Pochi di Salorno/Buchholz");
        busZoneToName.put(336, "Laion/Lajen");
        busZoneToName.put(235, "Nova Ponente/Deutschnofen");
        busZoneToName.put(236, "Monte S. Pietro/Petersberg");
        busZoneToName.put(7812, "Belprato/Schönau");
        busZoneToName.put(944, "Selva dei Molini/Mühlwald");
        busZoneToName.put(338, "S. Pietro Laion/St. Peter Lajen");
        busZoneToName.put(35, "Terlano-Andriano/Terlan-Andrian");
        busZoneToName.put(2258, "Verano/Vöran");
        busZoneToName.put(2056, "Ridanna/Ridnaun");
        busZoneToName.put(238, "Nova Levante/Welschnofen");
        busZoneToName.put(138, "Certosa/Karthaus");
        busZoneToName.put(2564, "Sillian");
        busZoneToName.put(948, "Lappago/Lappach");
        busZoneToName.put(140, "Madonna Senales/Unser Frau");
        busZoneToName.put(2262, "Valas/Flaas");
        busZoneToName.put(949, "Campo Tures/Sand in Taufers");
        busZoneToName.put(646, "Collepietra/Steinegg");
        busZoneToName.put(7616, "Avigna/Afing");
        busZoneToName.put(244, "Fié allo Sciliar/Völs");
        busZoneToName.put(143, "Maso Corto/Kurzras");
        busZoneToName.put(7012, "Mazia/Matsch");
        busZoneToName.put(2771, "Appiano/Eppan");
        busZoneToName.put(246, "Siusi/Seis");
        busZoneToName.put(44, "Prato Isarco/Blumau");
        busZoneToName.put(2469, "Egna/Neumarkt");
        busZoneToName.put(954, "Luttago/Luttach");
        busZoneToName.put(651, "Saltria");
        busZoneToName.put(247, "Castelrotto/Kastelruth");
        busZoneToName.put(146, "Rifiano/Riffian");
        busZoneToName.put(2571, "Bronzolo-Vadena/Branzoll-Pfatten");
        busZoneToName.put(955, "Rio Bianco Valle Aurina/Weissenbach");
        busZoneToName.put(652, "Monticolo/Montiggl");
        busZoneToName.put(147, "Saltusio/Saltaus");
        busZoneToName.put(46, "Campodazzo/Atzwang");
        busZoneToName.put(2370, "Mezzaselva-Le Cave/Grasstein-Mittewald");
        busZoneToName.put(956, "S. Giovanni in Valle Aurina/St. Johann");
        // A name with no slash becomes a single reverse key, here "Innsbruck" mapped to "653". The
        // train table gives this name the same number.
        busZoneToName.put(653, "Innsbruck");
        busZoneToName.put(249, "Compaccio/Kompatsch");
        busZoneToName.put(7623, "Meltina/Mölten");
        busZoneToName.put(2069, "Esserhüttl");
        busZoneToName.put(352, "S. Andrea/St. Andrä");
        busZoneToName.put(251, "Tires/Tiers");
        busZoneToName.put(150, "S. Martino in Passiria/St. Martin");
        busZoneToName.put(7524, "Lauregno/Laurein");
        busZoneToName.put(2171, "Valdaora/Olang");
        busZoneToName.put(960, "S. Giacomo-S. Pietro/St. Jakob-St. Peter");
        busZoneToName.put(859, "Walder");
        busZoneToName.put(758, "Velloi/Vellau");
        busZoneToName.put(354, "Eores/Afers");
        busZoneToName.put(152, "S. Leonardo in Passiria/St. Leonhard in Passeier");
        busZoneToName.put(52, "Sciaves/Schabs");
        busZoneToName.put(962, "Predoi/Prettau");
        busZoneToName.put(861, "Luson/Lüsen");
        busZoneToName.put(154, "Moso/Moos");
        busZoneToName.put(53, "Rio Pusteria/Mühlbach");
        busZoneToName.put(357, "Skihütte");
        busZoneToName.put(256, "Passo Nigra/Nigerpass");
        busZoneToName.put(54, "Vandoies/Vintl");
        busZoneToName.put(7529, "Proves/Proveis");
        busZoneToName.put(157, "Valtina/Walten");
        busZoneToName.put(259, "Passo di Costalunga/Karerpass");
        busZoneToName.put(2482, "S. Pancrazio/St. Pankraz");
        busZoneToName.put(2078, "Verdines/Verdins");
        busZoneToName.put(159, "Passo Giovo/Jaufenpass");
        busZoneToName.put(58, "S. Lorenzo/St. Lorenzen");
        busZoneToName.put(2180, "Moena");
        busZoneToName.put(2079, "Salorno/Salurn");
        busZoneToName.put(261, "Caldaro/Kaltern");
        busZoneToName.put(2181, "Soraga");
        busZoneToName.put(9252, "Lavis");
        busZoneToName.put(4303, "Bressanone/Brixen");
        busZoneToName.put(263, "Termeno/Tramin");
        busZoneToName.put(9253, "Trento/Trient");
        busZoneToName.put(4001, "Bolzano/Bozen");
        busZoneToName.put(163, "Colle Isarco/Gossensass");
        busZoneToName.put(7032, "Vernurio/Vernuer");
        busZoneToName.put(972, "Rasun/Rasen");
        busZoneToName.put(467, "Postal/Burgstall");
        busZoneToName.put(63, "Villabassa/Niederdorf");
        busZoneToName.put(4711, "Brunico/Bruneck");
        busZoneToName.put(772, "Avelengo/Hafling");
        busZoneToName.put(267, "Magrè-Laghetti-Cortina/Margreid-Laag-Kurtinig");
        busZoneToName.put(773, "Falzeben");
        busZoneToName.put(167, "Tesimo/Tisens");
        busZoneToName.put(66, "Sesto/Sexten");
        busZoneToName.put(1683, "Terento/Terenten");
        busZoneToName.put(977, "Anterselva di Mezzo/Antholz Mittertal");
        busZoneToName.put(270, "Longostagno/Lengstein");
        busZoneToName.put(68, "Passo Monte Croce/Kreuzbergpass");
        busZoneToName.put(4513, "Merano/Meran");
        busZoneToName.put(978, "Passo Stalle/Staller Sattel");
        busZoneToName.put(271, "Cortaccia/Kurtatsch");
        busZoneToName.put(979, "Lago di Anterselva/Antholzersee");
        busZoneToName.put(171, "Passo Palade/Gampenpass");
        busZoneToName.put(980, "Riva di Tures-Acereto/Rein-Ahornach");
        busZoneToName.put(71, "Versciaco/Vierschach");
        busZoneToName.put(7647, "S. Valentino in Campo/Gummer");
        busZoneToName.put(982, "Colle/Pichl");
        busZoneToName.put(2599, "Val Campo di Dentro/Innerfeldtal");
        busZoneToName.put(781, "Foiana/Völlan");
        busZoneToName.put(74, "Carbonin/Schluderbach");
        busZoneToName.put(2600, "Passo Furcia/Furkelpass");
        // The apostrophe is kept as written, so a lookup must use the same character to match this
        // key.
        busZoneToName.put(75, "Cortina d'Ampezzo");
        busZoneToName.put(2702, "Lasa/Laas");
        busZoneToName.put(2197, "Laghetto di Fiè/Völser Weiher");
        busZoneToName.put(2096, "Passo Rombo/Timmelsjoch");
        busZoneToName.put(177, "S. Felice/St. Felix");
        busZoneToName.put(2703, "Silandro/Schlanders");
        busZoneToName.put(2704, "Laces/Latsch");
        busZoneToName.put(179, "Fondo");
        busZoneToName.put(2705, "Castelbello/Kastelbell");
        busZoneToName.put(988, "S. Martino in Casies/St. Martin in Gsies");
        busZoneToName.put(180, "Brennero/Brenner");
        busZoneToName.put(990, "S. Maddalena in Casies/St. Magdalena Gsies");
        busZoneToName.put(2001, "Zannes/Zans");
        busZoneToName.put(183, "Lana");
        busZoneToName.put(82, "Laives/Leifers");
        busZoneToName.put(7053, "Corvara Val Passiria/Rabenstein");
        busZoneToName.put(2710, "Parcines/Partschins");
        busZoneToName.put(2306, "Chienes/Kiens");
        busZoneToName.put(993, "Braies/Prags");
        busZoneToName.put(892, "Tirolo/Dorf Tirol");
        busZoneToName.put(185, "Altabrida/Altbraid");
        busZoneToName.put(2711, "Lagundo/Algund");
        busZoneToName.put(2004, "Ponte Gardena/Waidbruck");
        busZoneToName.put(2106, "S. Candido/Innichen");
        busZoneToName.put(995, "Lago di Braies/Pragser Wildsee");
        busZoneToName.put(2309, "Sorafurcia/Geiselsberg");
        busZoneToName.put(996, "Braies Vecchia/Altprags");
        busZoneToName.put(2512, "Villa di Sopra/Oberwielenbach");
        busZoneToName.put(2007, "Dobbiaco/Toblach");
        busZoneToName.put(2008, "Seggiovia Malga Tarres/Sessellift Tarscher Alm");
        busZoneToName.put(2110, "Chiusa/Klausen");
        busZoneToName.put(999, "Prato Piazza/Plätzwiese");
        busZoneToName.put(2717, "Perca/Percha");
        busZoneToName.put(798, "Scena/Schenna");
        busZoneToName.put(192, "S. Valburga/St. Walburg");
        busZoneToName.put(3021, "Aica di Fiè/Völser Aicha");
        busZoneToName.put(2012, "Falzarego");
        busZoneToName.put(194, "Pracupola/Kuppelwies");
        busZoneToName.put(2417, "Tre Vie/Pemmern");
        busZoneToName.put(700, "Telves/Telfes");
        busZoneToName.put(195, "S. Nicolò/St. Nikolaus");
        busZoneToName.put(2317, "Forno");
        busZoneToName.put(2014, "S. Genesio/Jenesien");
        busZoneToName.put(903, "Vallarga/Weitental");
        busZoneToName.put(7570, "Corona-Penone/Graun-Penon");
        busZoneToName.put(2520, "Alpe di Villandro/Villanderer Alm");
        busZoneToName.put(2318, "Mezzavalle");
        busZoneToName.put(2015, "Maranza/Meransen");
        busZoneToName.put(197, "S. Geltrude/St. Gertraud");
        busZoneToName.put(603, "Gargazzone/Gargazon");
        busZoneToName.put(3028, "Misurina");
        busZoneToName.put(200, "Sonvigo/Aberstückl");
        busZoneToName.put(9291, "Mezzocorona");
        busZoneToName.put(8079, "Marlengo/Marling");
        busZoneToName.put(7574, "Favogna/Fennberg");
        busZoneToName.put(605, "Vilpiano-Nalles/Vilpian-Nals");
        // The reverse at the end of the block runs only after this last put, so every bus entry
        // above is present in busNameToZone.
        busZoneToName.put(403, "Longega/Zwischenwasser");
        
        // Numbers and names here are independent of the bus table, although many entries repeat a
        // bus entry exactly, such as 4001 "Bolzano/Bozen".
        trainZoneToName.put(17, "Sluderno/Schluderns");
        // This is where zone 18 differs from the bus table, which has "Prato allo Stelvio/Prad am
        // Stilfserjoch" for the same number.
        trainZoneToName.put(18, "Spondigna/Spondinig");
        trainZoneToName.put(27, "Stava/Staben");
        trainZoneToName.put(35, "Terlano/Terlan");
        trainZoneToName.put(53, "Rio Pusteria/Mühlbach");
        trainZoneToName.put(54, "Vandoies/Vintl");
        trainZoneToName.put(58, "San Lorenzo/St. Lorenzen");
        trainZoneToName.put(63, "Villabassa/Niederdorf");
        trainZoneToName.put(82, "Laives/Leifers");
        trainZoneToName.put(163, "Colle Isarco/Gossensass");
        trainZoneToName.put(180, "Brennero/Brenner");
        // Splitting keeps the spaces and the dash, so the keys are "Magré – Cortaccia" and
        // "Margreid – Kurtatsch". A lookup written with a plain hyphen or without the spaces does
        // not match. Bus zone 267 uses different text and so gives different keys.
        trainZoneToName.put(267, "Magré – Cortaccia/Margreid – Kurtatsch");
        trainZoneToName.put(467, "Postal/Burgstall");
        trainZoneToName.put(603, "Gargazzone/Gargazon");
        trainZoneToName.put(605, "Vilpiano-Nalles/Vilpian-Nals");
        trainZoneToName.put(606, "Settequerce/Siebeneich");
        trainZoneToName.put(616, "Ora/Auer");
        trainZoneToName.put(653, "Innsbruck");
        trainZoneToName.put(716, "Campo di Trens/Freienfeld");
        trainZoneToName.put(727, "Vipiteno/Sterzing");
        trainZoneToName.put(2004, "Ponte Gardena/Waidbruck");
        trainZoneToName.put(2007, "Dobbiaco/Toblach");
        trainZoneToName.put(2039, "Monguelfo/Welsberg");
        trainZoneToName.put(2079, "Salorno/Salurn");
        trainZoneToName.put(2106, "San Candido/Innichen");
        trainZoneToName.put(2110, "Chiusa/Klausen");
        trainZoneToName.put(2115, "Ponte Adige/Sigmundskron");
        trainZoneToName.put(2121, "Malles/Mals");
        trainZoneToName.put(2139, "Bolzano Sud/Bozen Süd");
        trainZoneToName.put(2171, "Valdaora/Olang");
        trainZoneToName.put(2231, "Naturno/Naturns");
        trainZoneToName.put(2232, "Rablà/Rabland");
        trainZoneToName.put(2243, "Coldrano/Goldrain");
        // The bus table gives zone 2306 the name "Chienes/Kiens", so this number resolves to
        // different places in the two modes.
        trainZoneToName.put(2306, "Casteldarne/Ehrenburg");
        trainZoneToName.put(2469, "Egna/Neumarkt");
        trainZoneToName.put(2571, "Bronzolo/Branzoll");
        trainZoneToName.put(2701, "Oris/Eyrs");
        trainZoneToName.put(2702, "Lasa/Laas");
        trainZoneToName.put(2703, "Silandro/Schlanders");
        trainZoneToName.put(2704, "Laces/Latsch");
        trainZoneToName.put(2705, "Castelbello/Kastelbell");
        trainZoneToName.put(2706, "Ciardes/Tschars");
        trainZoneToName.put(2707, "Senales/Schnals");
        // Both parts are the same, so reverse stores one key "Plaus" for 2708.
        trainZoneToName.put(2708, "Plaus/Plaus");
        // Zones 2709 and 2710 carry the same name. trainNameToZone keeps only one of the two
        // numbers for "Tel" and for "Töll", chosen by reverse's iteration order. The bus table
        // uses 2710 for "Parcines/Partschins".
        trainZoneToName.put(2709, "Tel/Töll");
        trainZoneToName.put(2710, "Tel/Töll");
        trainZoneToName.put(2711, "Lagundo/Algund");
        trainZoneToName.put(2717, "Perca/Percha");
        trainZoneToName.put(3033, "Brescia");
        trainZoneToName.put(3035, "Milano Centrale/Mailand Hbf");
        trainZoneToName.put(4001, "Bolzano/Bozen");
        trainZoneToName.put(4303, "Bressanone/Brixen");
        trainZoneToName.put(4513, "Merano/Meran");
        trainZoneToName.put(4573, "Maia Bassa/Untermais");
        trainZoneToName.put(4711, "Brunico/Bruneck");
        trainZoneToName.put(6001, "Monaco/München");
        trainZoneToName.put(6660, "Jenbach");
        trainZoneToName.put(6661, "Wörgl");
        trainZoneToName.put(6662, "Kufstein");
        trainZoneToName.put(6663, "Lienz");
        // The bus table lists "Sillian" under 2564, so the same name maps to "6664" in
        // trainNameToZone and to "2564" in busNameToZone.
        trainZoneToName.put(6664, "Sillian");
        trainZoneToName.put(6665, "Rosenheim");
        trainZoneToName.put(6666, "Salisburgo/Salzburg");
        trainZoneToName.put(8079, "Marlengo/Marling");
        trainZoneToName.put(9252, "Lavis");
        trainZoneToName.put(9253, "Trento/Trient");
        trainZoneToName.put(9254, "Rovereto");
        trainZoneToName.put(9257, "Dossobuono");
        trainZoneToName.put(9259, "Peschiera del Garda");
        trainZoneToName.put(9260, "Desenzano");
        trainZoneToName.put(9264, "Vicenza");
        trainZoneToName.put(9265, "Padova");
        trainZoneToName.put(9266, "Venezia Mestre");
        trainZoneToName.put(9267, "Venezia S.Lucia");
        trainZoneToName.put(9270, "Verona Porta Nuova");
        trainZoneToName.put(9271, "Ala");
        trainZoneToName.put(9272, "Isola della Scala");
        trainZoneToName.put(9273, "Nogara");
        trainZoneToName.put(9274, "Ostiglia");
        trainZoneToName.put(9275, "Poggio Rusco");
        trainZoneToName.put(9291, "Mezzocorona");
        trainZoneToName.put(9299, "Fortezza/Franzensfeste");
        trainZoneToName.put(9300, "Mantova");
        trainZoneToName.put(9301, "Suzzara");
        trainZoneToName.put(9348, "Sommacampagna");
        trainZoneToName.put(9350, "Domegliara");
        trainZoneToName.put(9351, "Peri");
        trainZoneToName.put(9352, "Borghetto all'Adige");
        trainZoneToName.put(9353, "Serravalle all'Adige");
        trainZoneToName.put(9354, "Mori");
        trainZoneToName.put(9355, "Verona Parona");
        trainZoneToName.put(9356, "Buttapietra");
        trainZoneToName.put(9357, "Pioltello");
        trainZoneToName.put(9359, "Milano Lambrate");
        trainZoneToName.put(9362, "Milano P.Garibaldi");
        trainZoneToName.put(9363, "Avio");
        trainZoneToName.put(9365, "Sesto San Giovanni");
        trainZoneToName.put(9366, "Monza");
        trainZoneToName.put(9368, "Chiasso");
        trainZoneToName.put(9369, "Como S.G.");
        // These entries break the rising number order above. That is harmless because the table
        // has no order, and each number here is not used elsewhere in this table.
        trainZoneToName.put(2721, "Brunico Nord/Bruneck Nord");
        trainZoneToName.put(2722, "Bolzano Casanova/Bozen Kaiserau");
        trainZoneToName.put(6640, "Gries");
        trainZoneToName.put(6641, "St. Jodok");
        trainZoneToName.put(6642, "Steinach in Tirol");
        trainZoneToName.put(6643, "Matrei");
        trainZoneToName.put(6644, "Patsch");
        trainZoneToName.put(6645, "Unterberg-Stefansbrücke");
        trainZoneToName.put(6646, "Weitlanbrunn");
        trainZoneToName.put(6647, "Tassenbach");
        trainZoneToName.put(6648, "Abfaltersbach");
        trainZoneToName.put(6649, "Mittewald a. d. Drau");
        trainZoneToName.put(6650, "Thal");
        // Placed after the 6600 group, but like every put before the reverse below it ends up in
        // trainNameToZone.
        trainZoneToName.put(71, "Versciaco/Vierschach");
        
        // Runs after both number-to-name tables are complete. getNodes later hands out these exact
        // objects.
        busNameToZone = reverse(busZoneToName);
        // Builds the train reverse table the same way from the train entries, giving "Merano" and
        // "Meran" each mapped to "4513".
        trainNameToZone = reverse(trainZoneToName);
    }

    // Collects the slash-separated parts of every name in the table.
    public static String[] getNames(Hashtable<String,String> 
            nameToZone) {
        // With a table from getNodes, the keys are single name variants with no "/", so each key
        // is listed once: zone 4001 gives "Bolzano" and "Bozen". The order follows Hashtable key
        // iteration, which is not defined. An empty table gives an empty array.
        ArrayList<String> names = new ArrayList<String>();
        // Only the keys are read; the zone values are ignored. A null table throws
        // NullPointerException here.
        for (String name: nameToZone.keySet()) {
            // split drops trailing empty strings, so a name ending in "/" adds nothing extra.
            Collections.addAll(names, name.split("/"));
        }
        // Passing an array of exactly the list size lets toArray fill and return that array as a
        // String[]. Its length is the total count of parts over all keys.
        return names.toArray(new String[names.size()]);
    }

    /**
     * Returns the shared static table itself, not a copy, so a put or remove by one caller changes
     * what every later caller of getNodes or getNames sees. true selects train and false selects
     * bus, so getNodes(true).get("Bozen") gives "4001".
     */
    public static Hashtable<String, String> getNodes(boolean train) {
        if (train) {
            return trainNameToZone;
        } else {
            return busNameToZone;
        }
    }
    
    // Maps each slash-separated name variant to its zone number as a string.
    private static Hashtable<String, String> reverse(Hashtable<Integer, 
            String> zoneToName) {
        // A new table is made on each call, so the result does not stay linked to the input. Later
        // puts into zoneToName leave it unchanged.
        Hashtable<String, String> nameToZone = new Hashtable<String, String>();
        // Hashtable key order is undefined. That matters only when two zones share a name variant,
        // because the zone visited last keeps the variant.
        for (Integer zone: zoneToName.keySet()) {            
            // get cannot return null for a key taken from the table, since a Hashtable rejects
            // null values. A name without "/" splits into a one-element array holding the whole
            // name.
            for (String name: zoneToName.get(zone).split("/")) {
                // put replaces any earlier zone for the same variant, so for "Tel" the result is
                // "2709" or "2710" depending on visit order. The zone is stored as its decimal
                // text.
                nameToZone.put(name, zone.toString());
            }
        }
        // Every variant of every name is a key, and each key has exactly one zone string, so a
        // zone cannot be found from a name variant shared with another zone.
        return nameToZone;
    }

}
