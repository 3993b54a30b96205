/*
 * Installs and locates the navigator's data files and keeps the app's tables of voices, colour
 * schemes, object-type labels and map pages. refreshResources is the entry point. It fills
 * localized labels, chooses the storage directories in AppState, copies bundled raw resources
 * there, and rebuilds the colour-scheme list and voice slots. It then ends with loadTextInfo,
 * which in turn fills and sorts the map page table. The other methods are lookups over parallel
 * static arrays that share positions, so reordering one array means reordering its partners.
 * Lookups that return labels give empty strings until refreshResources has filled them.
 */
package ru.ralvivio.tourmap;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MapDataManager
{
	/**
	 * getLightColorIndex searches AppState.segmentNames for the entry whose file name equals this
	 * one, ignoring case.
	 */
	private static String defaultColorSchemeName = "Light.csc";
	/**
	 * getNightColorIndex looks for this file name the same way, but reports -1 rather than 0 when
	 * it is absent.
	 */
	private static String nightColorSchemeName	 = "Night.csc";
	/**
	 * Pairs of colour-scheme file name and display label. Each label starts empty and
	 * refreshResources fills slot i*2+1 from colorSchemeLabelIds[i], so the 12 pairs must keep the
	 * order of that array. This array is not final because those writes change its contents.
	 */
	private static String[] colorSchemeNames =
	{
		"Black-and-white.csc",	"",
		"Cobalt.csc",			"",
		"Colourful.csc",		"",
		"Hard.csc",				"",
		"Intense.csc",			"",
		"Light.csc",			"",
		"Natural.csc",			"",
		"Night.csc",			"",
		"Soft.csc",				"",
		"TourMap.csc",			"",
		"Day.csc",				"",
		"User.csc",				"",
	};
	/**
	 * listDataFiles keeps a directory entry when its name ends with any of these suffixes.
	 */
	private static final String[] fileExtensions = { ".tmx", ".dat", ".csc", ".txt", ".wav" };
	/**
	 * A prompt's position here is the shared index into natalyVoiceIds, rachelVoiceIds and
	 * ttsVoiceTextIds, and it also forms the encoded id that getVoiceUri turns back into a file
	 * name. Add or move prompts in all four arrays together.
	 */
	private static final String[] voicePromptNames =
	{
		"1st",
		"2nd",
		"3rd",
		"4th",
		"5th",
		"6th",
		"7th",
		"8th",
		"9th",
		"exit",
		"finish",
		"in1km",
		"in100m",
		"in100yd",
		"in200m",
		"in200yd",
		"in300m",
		"in300yd",
		"in500m",
		"in500yd",
		"keepleft",
		"keepright",
		"onleft",
		"onright",
		"reroute",
		"roadend",
		"rotary",
		"speedcam",
		"then",
		"turnleft",
		"turnright",
		"nextcross",
		"uturn",
		"waypoint",
		"dangerEVTDAN",
		"dangerEVTCRH",
		"dangerEVTRPL",
		"dangerEVTREP",
		"dangerEVTRRD",
		"speedlimit",
	};
	/**
	 * Number of selectable voice slots, not counting the trailing no-sound entry in
	 * AppState.alternativeNames. refreshResources resets it to 2 (the two built-in voices) plus
	 * the optional slots, and removeVoice lowers it.
	 */
	private static int voiceCount = 2;
	/**
	 * The five danger prompts all point to the same recording, so the recorded voices cannot tell
	 * the danger kinds apart.
	 */
	private static final int[] natalyVoiceIds =
	{
		R.raw.nataly_1st,
		R.raw.nataly_2nd,
		R.raw.nataly_3rd,
		R.raw.nataly_4th,
		R.raw.nataly_5th,
		R.raw.nataly_6th,
		R.raw.nataly_7th,
		R.raw.nataly_8th,
		R.raw.nataly_9th,
		R.raw.nataly_exit,
		R.raw.nataly_finish,
		R.raw.nataly_in1km,
		R.raw.nataly_in100m,
		R.raw.nataly_in100yd,
		R.raw.nataly_in200m,
		R.raw.nataly_in200yd,
		R.raw.nataly_in300m,
		R.raw.nataly_in300yd,
		R.raw.nataly_in500m,
		R.raw.nataly_in500yd,
		R.raw.nataly_keepleft,
		R.raw.nataly_keepright,
		R.raw.nataly_onleft,
		R.raw.nataly_onright,
		R.raw.nataly_reroute,
		R.raw.nataly_roadend,
		R.raw.nataly_rotary,
		R.raw.nataly_speedcam,
		R.raw.nataly_then,
		R.raw.nataly_turnleft,
		R.raw.nataly_turnright,
		R.raw.nataly_nextcross,
		R.raw.nataly_uturn,
		R.raw.nataly_waypoint,
		R.raw.nataly_danger,
		R.raw.nataly_danger,
		R.raw.nataly_danger,
		R.raw.nataly_danger,
		R.raw.nataly_danger,
		R.raw.nataly_speedlimit,
	};
	private static final int[] rachelVoiceIds =
	{
		R.raw.rachel_1st,
		R.raw.rachel_2nd,
		R.raw.rachel_3rd,
		R.raw.rachel_4th,
		R.raw.rachel_5th,
		R.raw.rachel_6th,
		R.raw.rachel_7th,
		R.raw.rachel_8th,
		R.raw.rachel_9th,
		R.raw.rachel_exit,
		R.raw.rachel_finish,
		R.raw.rachel_in1km,
		R.raw.rachel_in100m,
		R.raw.rachel_in100yd,
		R.raw.rachel_in200m,
		R.raw.rachel_in200yd,
		R.raw.rachel_in300m,
		R.raw.rachel_in300yd,
		R.raw.rachel_in500m,
		R.raw.rachel_in500yd,
		R.raw.rachel_keepleft,
		R.raw.rachel_keepright,
		R.raw.rachel_onleft,
		R.raw.rachel_onright,
		R.raw.rachel_reroute,
		R.raw.rachel_roadend,
		R.raw.rachel_rotary,
		R.raw.rachel_speedcam,
		R.raw.rachel_then,
		R.raw.rachel_turnleft,
		R.raw.rachel_turnright,
		R.raw.rachel_nextcross,
		R.raw.rachel_uturn,
		R.raw.rachel_waypoint,
		R.raw.rachel_danger,
		R.raw.rachel_danger,
		R.raw.rachel_danger,
		R.raw.rachel_danger,
		R.raw.rachel_danger,
		R.raw.rachel_speedlimit,
	};
	/**
	 * Unlike the recordings, text-to-speech has a separate string for each danger prompt.
	 */
	private static final int[] ttsVoiceTextIds =
	{
		R.string.texttospeech_1st,
		R.string.texttospeech_2nd,
		R.string.texttospeech_3rd,
		R.string.texttospeech_4th,
		R.string.texttospeech_5th,
		R.string.texttospeech_6th,
		R.string.texttospeech_7th,
		R.string.texttospeech_8th,
		R.string.texttospeech_9th,
		R.string.texttospeech_exit,
		R.string.texttospeech_finish,
		R.string.texttospeech_in1km,
		R.string.texttospeech_in100m,
		R.string.texttospeech_in100yd,
		R.string.texttospeech_in200m,
		R.string.texttospeech_in200yd,
		R.string.texttospeech_in300m,
		R.string.texttospeech_in300yd,
		R.string.texttospeech_in500m,
		R.string.texttospeech_in500yd,
		R.string.texttospeech_keepleft,
		R.string.texttospeech_keepright,
		R.string.texttospeech_onleft,
		R.string.texttospeech_onright,
		R.string.texttospeech_reroute,
		R.string.texttospeech_roadend,
		R.string.texttospeech_rotary,
		R.string.texttospeech_speedcam,
		R.string.texttospeech_then,
		R.string.texttospeech_turnleft,
		R.string.texttospeech_turnright,
		R.string.texttospeech_nextcross,
		R.string.texttospeech_uturn,
		R.string.texttospeech_waypoint,
		R.string.texttospeech_danger,
		R.string.texttospeech_danger_crash,
		R.string.texttospeech_danger_roadpolice,
		R.string.texttospeech_danger_repair,
		R.string.texttospeech_danger_roughroad,
		R.string.texttospeech_speedlimit,
	};
	/**
	 * Parallel to ruStreetAbbreviations: the abbreviation at index i expands to the type at index
	 * i.
	 */
	private static String[] ruStreetTypes =
	{
		"ПЕРЕУЛОК",
		"ПРОЕЗД",
		"УЛИЦА",
		"АЛЛЕЯ",
		"ДОРОГА",
		"ЛИНИЯ",
		"ЛИНИИ",
		"ПРОСПЕКТ",
		"МОСТ",
		"ШОССЕ",
		"НАБЕРЕЖНАЯ",
		"БУЛЬВАР",
		"ПЛОЩАДЬ",
		"КАНАЛ",
		"ТУПИК",
		"ПРОСПЕКТ",
		"ВУЛИЦА",
		"ROAD",
		"STREET",
		"AVENUE",
		"PLACE",
		"LANE",
		"COURT",
		"DRIVE",
		"TERRACE",
		"SQUARE",
		"GATE",
		"CLOSE",
	};
	/**
	 * expandStreetType tests these in array order and uses the first match. "ЛИН." appears twice,
	 * so it always expands to the earlier ЛИНИЯ and never to ЛИНИИ.
	 */
	private static String[] ruStreetAbbreviations =
	{
		"ПЕР.",
		"ПР-Д",
		"УЛ.",
		"АЛ.",
		"ДОР.",
		"ЛИН.",
		"ЛИН.",
		"ПР-Т",
		"М.",
		"Ш.",
		"НАБ.",
		"Б-Р",
		"ПЛ.",
		"КАН.",
		"ТУП.",
		"ПР.",
		"ВУЛ.",
		"RD",
		"ST",
		"AVE",
		"PL",
		"LN",
		"CT",
		"DR",
		"TER",
		"SQ",
		"GT",
		"CL",
	};
	/**
	 * Long building words alternate with their short forms, and each short form carries a leading
	 * space. getHouseNumberSeparators hands out this array itself, not a copy.
	 */
	private static String[] ruBuildingTypes =
	{
		"КОРПУС",
		" К",
		"СТРОЕНИЕ",
		" С",
		"ЛИТЕРА",
		" ЛИТ. ",
	};
	/**
	 * isCountryAllowed returns false for these codes, compared without regard to case.
	 */
	private static String[] restrictedCountryCodes =
	{
		"GB",
		"AG",
		"BS",
		"BZ",
		"DM",
		"GD",
		"MH",
		"PW",
		"KN",
		"LC",
		"VC",
		"WS",
		"AI",
		"VG",
		"KY",
		"FK",
		"MS",
		"SH",
		"TC",
		"GG",
		"IM",
		"JE",
	};
	/**
	 * Flat list of map-name pairs (shown name, then hidden name), always of even length.
	 * loadTextInfo fills it and refreshMapList reads it.
	 */
	private static String[] mapDuplicates = new String[0];
	/**
	 * Pairs of page code and title. loadTextInfo writes the codes, and sortMapPages fills the
	 * titles and orders the pairs.
	 */
	private static String[] mapPages = new String[0];
	/**
	 * Each entry is a two-letter code, a tilde and a three-letter code. getCountryMapLabel matches
	 * on the three-letter part and builds the "%XX-MAP%" object key from the first two characters.
	 */
	private static final String[] countryCodeMap =
	{
		"RU~RUS",
		"AB~ABH",
		"AT~AUT",
		"AZ~AZE",
		"AL~ALB",
		"AD~AND",
		"AR~ARG",
		"AM~ARM",
		"AF~AFG",
		"BY~BLR",
		"BE~BEL",
		"BG~BGR",
		"BA~BIH",
		"BR~BRA",
		"GB~GBR",
		"HU~HUN",
		"VE~VEN",
		"HT~HTI",
		"GT~GTM",
		"DE~DEU",
		"GR~GRC",
		"GE~GEO",
		"DK~DNK",
		"DO~DOM",
		"EG~EGY",
		"IL~ISR",
		"IN~IND",
		"JO~JOR",
		"IR~IRN",
		"IE~IRL",
		"IS~ISL",
		"ES~ESP",
		"IT~ITA",
		"KZ~KAZ",
		"CA~CAN",
		"CY~CYP",
		"KG~KGZ",
		"CN~CHN",
		"CO~COL",
		"XK~KOS",
		"CU~CUB",
		"LV~LVA",
		"LB~LBN",
		"LY~LBY",
		"LT~LTU",
		"LI~LIE",
		"LU~LUX",
		"MK~MKD",
		"MY~MYS",
		"MV~MDV",
		"MT~MLT",
		"MA~MAR",
		"MD~MDA",
		"MC~MCO",
		"MN~MNG",
		"NP~NPL",
		"NL~NLD",
		"NZ~NZL",
		"NO~NOR",
		"AE~ARE",
		"PS~PSE",
		"PE~PER",
		"PL~POL",
		"PT~PRT",
		"PR~PRI",
		"RO~ROU",
		"SM~SMR",
		"RS~SRB",
		"SG~SGP",
		"SY~SYR",
		"SK~SVK",
		"SI~SVN",
		"US~USA",
		"TJ~TJK",
		"TH~THA",
		"TN~TUN",
		"TM~TKM",
		"TR~TUR",
		"UZ~UZB",
		"UA~UKR",
		"FJ~FJI",
		"FI~FIN",
		"FR~FRA",
		"HR~HRV",
		"CF~CAF",
		"ME~MNE",
		"CZ~CZE",
		"CL~CHL",
		"CH~CHE",
		"SE~SWE",
		"LK~LKA",
		"EE~EST",
		"ET~ETH",
		"OS~OST",
		"JM~JAM",
	};
	/**
	 * Pairs of object-type key and localized label. refreshResources fills label i*2+1 from
	 * objectTypeLabelIds[i], so both arrays must stay in the same order. Until then every label is
	 * empty.
	 */
	private static final String[] objectTypeNames =
	{
		"%NONAME%",					"",
		"%EXCLUSIVEROAD%",			"",
		"%NOTRANSIT%",				"",
		"%SPEEDLIMIT%",				"",
		"%NROFLANES%",				"",
		"%ONEWAYROAD%",				"",
		"%TOLLROAD%",				"",
		"%PEDESTRIANROAD%",			"",
		"%RAILROAD%",				"",
		"%FERRY%",					"",
		"%RIVER%",					"",
		"%METERS%",					"",
		"%KMETERS%",				"",
		"%FOOT%",					"",
		"%YARD%",					"",
		"%MILE%",					"",
		"%KMH%",					"",
		"%MPH%",					"",
		"%WAYPOINT%",				"",
		"%FINISH%",					"",
		"%EXIT%",					"",
		"%SPEEDCAM%",				"",
		"%AIRPORT%",				"",
		"%AUTO DEALER%",			"",
		"%BOWLING CTR%",			"",
		"%BUS STN%",				"",
		"%BUSINESS%",				"",
		"%CASINO%",					"",
		"%CINEMA%",					"",
		"%CITY HALL%",				"",
		"%COMMUNITY CENTER%",		"",
		"%CONF CTR/EXPO%",			"",
		"%FERRY TERMINAL%",			"",
		"%GAS%",					"",
		"%GOLF COURSE%",			"",
		"%HIST MONUMENT%",			"",
		"%HOSPITAL%",				"",
		"%HOTEL%",					"",
		"%ICE SKATING%",			"",
		"%MARINA%",					"",
		"%MUSEUM%",					"",
		"%NIGHTLIFE%",				"",
		"%PARK&RIDE%",				"",
		"%PARKING GARAGE%",			"",
		"%PARKING LOT%",			"",
		"%PKING GARAGE%",			"",
		"%PLACE%",					"",
		"%PUB%",					"",
		"%PUB SPORT AIRPT%",		"",
		"%RAIL STN%",				"",
		"%RECREATION%",				"",
		"%RENT-A-CAR%",				"",
		"%RESTAURANT%",				"",
		"%SHOPPING CENTER%",		"",
		"%SPORTS COMPLEX%",			"",
		"%SPORTS CTR%",				"",
		"%THEATER%",				"",
		"%TOURIST ATTR%",			"",
		"%TOURIST INFORMATION%",	"",
		"%TRANSIT STN%",			"",
		"%UNIV/COL%",				"",
		"%AMUSEMENT PARK%",			"",
		"%EMBASSY%",				"",
		"%MEDICAL SERVICE%",		"",
		"%BAR OR PUB%",				"",
		"%REST AREA%",				"",
		"%ICE SKATING RINK%",		"",
		"%AUTO REPAIR%",			"",
		"%ATM%",					"",
		"%BANK%",					"",
		"%BOOK STORE%",				"",
		"%BORDER XING%",			"",
		"%COFFEE SHOP%",			"",
		"%COUNTY COUNCIL%",			"",
		"%COURT HOUSE%",			"",
		"%GROCERY%",				"",
		"%GUEST HOUSE%",			"",
		"%LIBRARY%",				"",
		"%MOTORCYCLE DEALERSHIP%",	"",
		"%PHARMACY%",				"",
		"%POLICE%",					"",
		"%POST OFFICE%",			"",
		"%SCHOOL%",					"",
		"%SKI RESORT%",				"",
		"%USED AUTO DEALER%",		"",
		"%WINERY%",					"",
		"%OTHER%",					"",
		"%NAVAID%",					"",
		"%ZOO%",					"",
		"%HALL%",					"",
		"%CHURCH%",					"",
		"%MOSQUE%",					"",
		"%SYNAGOGUE%",				"",
		"%PAGODA%",					"",
		"%CAR WASH%",				"",
		"%GOVERNMENTAL SERVICE%",	"",
		"%FIRE DEPARTMENT%",		"",
		"%BUILDING%",				"",
		"%CEMETERY%",				"",
		"%PHONE%",					"",
		"%WATER%",					"",
		"%KINDERGARTEN%",			"",
		"%LABEL%",					"",
		"%HIGHWAY EXIT%",			"",
		"%TUNNEL%",					"",
		"%BRIDGE%",					"",
		"%CROSSING%",				"",
		"%PEDESTRIAN WAY%",			"",
		"%BUMP%",					"",
		"%RAILWAY CROSSING%",		"",
		"%TRAFFIC LIGHT%",			"",
		"%DANGER/RESTRICTIONS%",	"",
		"%MARINE DANGER%",			"",
		"%CIRCUS%",					"",
		"%LAND FEATURE%",			"",
		"%BOOKING OFFICE%",			"",
		"%TOILET%",					"",
		"%SERVICES%",				"",
		"%TOWER%",					"",
		"%ARCH%",					"",
		"%FREE WI-FI%",				"",
		"%POOL%",					"",
		"%TRAVEL%",					"",
		"%FAST FOOD%",				"",
		"%EVTJAM%",					"",
		"%EVTCRH%",					"",
		"%EVTRPL%",					"",
		"%EVTREP%",					"",
		"%EVTRRD%",					"",
		"%EVTDAN%",					"",
		"%RU-MAP%",					"",
		"%AB-MAP%",					"",
		"%AT-MAP%",					"",
		"%AZ-MAP%",					"",
		"%AL-MAP%",					"",
		"%AD-MAP%",					"",
		"%AR-MAP%",					"",
		"%AM-MAP%",					"",
		"%AF-MAP%",					"",
		"%BY-MAP%",					"",
		"%BE-MAP%",					"",
		"%BG-MAP%",					"",
		"%BA-MAP%",					"",
		"%BR-MAP%",					"",
		"%GB-MAP%",					"",
		"%HU-MAP%",					"",
		"%VE-MAP%",					"",
		"%HT-MAP%",					"",
		"%GT-MAP%",					"",
		"%DE-MAP%",					"",
		"%GR-MAP%",					"",
		"%GE-MAP%",					"",
		"%DK-MAP%",					"",
		"%DO-MAP%",					"",
		"%EG-MAP%",					"",
		"%IL-MAP%",					"",
		"%IN-MAP%",					"",
		"%JO-MAP%",					"",
		"%IR-MAP%",					"",
		"%IE-MAP%",					"",
		"%IS-MAP%",					"",
		"%ES-MAP%",					"",
		"%IT-MAP%",					"",
		"%KZ-MAP%",					"",
		"%CA-MAP%",					"",
		"%CY-MAP%",					"",
		"%KG-MAP%",					"",
		"%CN-MAP%",					"",
		"%CO-MAP%",					"",
		"%XK-MAP%",					"",
		"%CU-MAP%",					"",
		"%LV-MAP%",					"",
		"%LB-MAP%",					"",
		"%LY-MAP%",					"",
		"%LT-MAP%",					"",
		"%LI-MAP%",					"",
		"%LU-MAP%",					"",
		"%MK-MAP%",					"",
		"%MY-MAP%",					"",
		"%MV-MAP%",					"",
		"%MT-MAP%",					"",
		"%MA-MAP%",					"",
		"%MD-MAP%",					"",
		"%MC-MAP%",					"",
		"%MN-MAP%",					"",
		"%NP-MAP%",					"",
		"%NL-MAP%",					"",
		"%NZ-MAP%",					"",
		"%NO-MAP%",					"",
		"%AE-MAP%",					"",
		"%PS-MAP%",					"",
		"%PE-MAP%",					"",
		"%PL-MAP%",					"",
		"%PT-MAP%",					"",
		"%PR-MAP%",					"",
		"%RO-MAP%",					"",
		"%SM-MAP%",					"",
		"%RS-MAP%",					"",
		"%SG-MAP%",					"",
		"%SY-MAP%",					"",
		"%SK-MAP%",					"",
		"%SI-MAP%",					"",
		"%US-MAP%",					"",
		"%TJ-MAP%",					"",
		"%TH-MAP%",					"",
		"%TN-MAP%",					"",
		"%TM-MAP%",					"",
		"%TR-MAP%",					"",
		"%UZ-MAP%",					"",
		"%UA-MAP%",					"",
		"%FJ-MAP%",					"",
		"%FI-MAP%",					"",
		"%FR-MAP%",					"",
		"%HR-MAP%",					"",
		"%CF-MAP%",					"",
		"%ME-MAP%",					"",
		"%CZ-MAP%",					"",
		"%CL-MAP%",					"",
		"%CH-MAP%",					"",
		"%SE-MAP%",					"",
		"%LK-MAP%",					"",
		"%EE-MAP%",					"",
		"%ET-MAP%",					"",
		"%OS-MAP%",					"",
		"%JM-MAP%",					"",
		"%RU-AD%",					"",
		"%RU-AL%",					"",
		"%RU-ALT%",					"",
		"%RU-AMU%",					"",
		"%RU-ARK%",					"",
		"%RU-AST%",					"",
		"%RU-BA%",					"",
		"%RU-BEL%",					"",
		"%RU-BRY%",					"",
		"%RU-BU%",					"",
		"%RU-CE%",					"",
		"%RU-CHE%",					"",
		"%RU-CHU%",					"",
		"%RU-CU%",					"",
		"%RU-DA%",					"",
		"%RU-IN%",					"",
		"%RU-IRK%",					"",
		"%RU-IVA%",					"",
		"%RU-KAM%",					"",
		"%RU-KB%",					"",
		"%RU-KC%",					"",
		"%RU-KDA%",					"",
		"%RU-KEM%",					"",
		"%RU-KGD%",					"",
		"%RU-KGN%",					"",
		"%RU-KHA%",					"",
		"%RU-KHM%",					"",
		"%RU-KIR%",					"",
		"%RU-KK%",					"",
		"%RU-KL%",					"",
		"%RU-KLU%",					"",
		"%RU-KO%",					"",
		"%RU-KOS%",					"",
		"%RU-KR%",					"",
		"%RU-KRS%",					"",
		"%RU-KRY%",					"",
		"%RU-KYA%",					"",
		"%RU-LEN%",					"",
		"%RU-LIP%",					"",
		"%RU-MAG%",					"",
		"%RU-ME%",					"",
		"%RU-MO%",					"",
		"%RU-MOS%",					"",
		"%RU-MUR%",					"",
		"%RU-NEN%",					"",
		"%RU-NGR%",					"",
		"%RU-NIZ%",					"",
		"%RU-NVS%",					"",
		"%RU-OMS%",					"",
		"%RU-ORE%",					"",
		"%RU-ORL%",					"",
		"%RU-PER%",					"",
		"%RU-PNZ%",					"",
		"%RU-PRI%",					"",
		"%RU-PSK%",					"",
		"%RU-ROS%",					"",
		"%RU-RYA%",					"",
		"%RU-SA%",					"",
		"%RU-SAK%",					"",
		"%RU-SAM%",					"",
		"%RU-SAR%",					"",
		"%RU-SE%",					"",
		"%RU-SEV%",					"",
		"%RU-SMO%",					"",
		"%RU-STA%",					"",
		"%RU-SVE%",					"",
		"%RU-TA%",					"",
		"%RU-TAM%",					"",
		"%RU-TOM%",					"",
		"%RU-TUL%",					"",
		"%RU-TVE%",					"",
		"%RU-TY%",					"",
		"%RU-TYU%",					"",
		"%RU-UD%",					"",
		"%RU-ULY%",					"",
		"%RU-VGG%",					"",
		"%RU-VLA%",					"",
		"%RU-VLG%",					"",
		"%RU-VOR%",					"",
		"%RU-YAN%",					"",
		"%RU-YAR%",					"",
		"%RU-YEV%",					"",
		"%RU-ZAB%",					"",
	};
	/**
	 * Parallel to resourceFileIds. getDemoMapName and getObjectsFileName read fixed positions 11
	 * and 12, so inserting entries before them changes what those methods return. TourMap.bin and
	 * Objects.txt are written from numbered raw parts rather than from the single resource listed
	 * for them.
	 */
	private static final String[] resourceFileNames =
	{
		"Black-and-white.csc",
		"Cobalt.csc",
		"Colourful.csc",
		"Hard.csc",
		"Intense.csc",
		"Light.csc",
		"Natural.csc",
		"Night.csc",
		"Soft.csc",
		"TourMap.csc",
		"TourMap.bin",
		"DemoMap.tmx",
		"Objects.txt",
		"MapsPoly.dat",
		"TextInfo.dat",
	};
	/**
	 * Same order as the file/label pairs in colorSchemeNames.
	 */
	private static final int[] colorSchemeLabelIds =
	{
		R.string.color_blackandwhite,
		R.string.color_cobalt,
		R.string.color_colourful,
		R.string.color_hard,
		R.string.color_intense,
		R.string.color_light,
		R.string.color_natural,
		R.string.color_night,
		R.string.color_soft,
		R.string.color_tourmap,
		R.string.color_day,
		R.string.color_user,
	};
	/**
	 * Raw resources copied to the data directory under the name at the same index of
	 * resourceFileNames.
	 */
	private static final int[] resourceFileIds =
	{
		R.raw.color_blackandwhite,
		R.raw.color_cobalt,
		R.raw.color_colourful,
		R.raw.color_hard,
		R.raw.color_intense,
		R.raw.color_light,
		R.raw.color_natural,
		R.raw.color_night,
		R.raw.color_soft,
		R.raw.color_tourmap,
		R.raw.tourmap_001,
		R.raw.map_demo,
		R.raw.objects_001,
		R.raw.dat_mapspoly,
		R.raw.dat_textinfo,
	};
	/**
	 * One label per key in objectTypeNames, in the same order.
	 */
	private static final int[] objectTypeLabelIds =
	{
		R.string.id_noname,
		R.string.id_exclusiveroad,
		R.string.id_notransit,
		R.string.id_speedlimit,
		R.string.id_nroflanes,
		R.string.id_onewayroad,
		R.string.id_tollroad,
		R.string.id_pedestrianroad,
		R.string.id_railroad,
		R.string.id_ferry,
		R.string.id_river,
		R.string.id_m,
		R.string.id_km,
		R.string.id_foot,
		R.string.id_yard,
		R.string.id_mile,
		R.string.id_kmh,
		R.string.id_mph,
		R.string.id_waypoint,
		R.string.id_finish,
		R.string.id_exit,
		R.string.id_speedcam,
		R.string.id_airport,
		R.string.id_auto_dealer,
		R.string.id_bowling_ctr,
		R.string.id_bus_stn,
		R.string.id_business,
		R.string.id_casino,
		R.string.id_cinema,
		R.string.id_city_hall,
		R.string.id_community_center,
		R.string.id_conf_ctr_expo,
		R.string.id_ferry_terminal,
		R.string.id_gas,
		R.string.id_golf_course,
		R.string.id_hist_monument,
		R.string.id_hospital,
		R.string.id_hotel,
		R.string.id_ice_skating,
		R.string.id_marina,
		R.string.id_museum,
		R.string.id_nightlife,
		R.string.id_park_ride,
		R.string.id_parking_garage,
		R.string.id_parking_lot,
		R.string.id_pking_garage,
		R.string.id_place,
		R.string.id_pub,
		R.string.id_pub_sport_airpt,
		R.string.id_rail_stn,
		R.string.id_recreation,
		R.string.id_rent_a_car,
		R.string.id_restaurant,
		R.string.id_shopping_center,
		R.string.id_sports_complex,
		R.string.id_sports_ctr,
		R.string.id_theater,
		R.string.id_tourist_attr,
		R.string.id_tourist_information,
		R.string.id_transit_stn,
		R.string.id_univ_col,
		R.string.id_amusement_park,
		R.string.id_embassy,
		R.string.id_medical_service,
		R.string.id_bar_or_pub,
		R.string.id_rest_area,
		R.string.id_ice_skating_rink,
		R.string.id_auto_repair,
		R.string.id_atm,
		R.string.id_bank,
		R.string.id_book_store,
		R.string.id_border_xing,
		R.string.id_coffee_shop,
		R.string.id_county_council,
		R.string.id_court_house,
		R.string.id_grocery,
		R.string.id_guest_house,
		R.string.id_library,
		R.string.id_motorcycle_dealership,
		R.string.id_pharmacy,
		R.string.id_police,
		R.string.id_post_office,
		R.string.id_school,
		R.string.id_ski_resort,
		R.string.id_used_auto_dealer,
		R.string.id_winery,
		R.string.id_other,
		R.string.id_navaid,
		R.string.id_zoo,
		R.string.id_hall,
		R.string.id_church,
		R.string.id_mosque,
		R.string.id_synagogue,
		R.string.id_pagoda,
		R.string.id_car_wash,
		R.string.id_governmental_service,
		R.string.id_fire_department,
		R.string.id_building,
		R.string.id_cemetery,
		R.string.id_phone,
		R.string.id_water,
		R.string.id_kindergarten,
		R.string.id_label,
		R.string.id_highway_exit,
		R.string.id_tunnel,
		R.string.id_bridge,
		R.string.id_crossing,
		R.string.id_pedestrian_way,
		R.string.id_bump,
		R.string.id_railway_crossing,
		R.string.id_traffic_light,
		R.string.id_danger_restrictions,
		R.string.id_marine_danger,
		R.string.id_circus,
		R.string.id_land_feature,
		R.string.id_booking_office,
		R.string.id_toilet,
		R.string.id_services,
		R.string.id_tower,
		R.string.id_arch,
		R.string.id_freewifi,
		R.string.id_pool,
		R.string.id_travel,
		R.string.id_fast_food,
		R.string.id_evt_jam,
		R.string.id_evt_crash,
		R.string.id_evt_roadpolice,
		R.string.id_evt_repair,
		R.string.id_evt_roughroad,
		R.string.id_evt_danger,
		R.string.id_ru_map,
		R.string.id_ab_map,
		R.string.id_at_map,
		R.string.id_az_map,
		R.string.id_al_map,
		R.string.id_ad_map,
		R.string.id_ar_map,
		R.string.id_am_map,
		R.string.id_af_map,
		R.string.id_by_map,
		R.string.id_be_map,
		R.string.id_bg_map,
		R.string.id_ba_map,
		R.string.id_br_map,
		R.string.id_gb_map,
		R.string.id_hu_map,
		R.string.id_ve_map,
		R.string.id_ht_map,
		R.string.id_gt_map,
		R.string.id_de_map,
		R.string.id_gr_map,
		R.string.id_ge_map,
		R.string.id_dk_map,
		R.string.id_do_map,
		R.string.id_eg_map,
		R.string.id_il_map,
		R.string.id_in_map,
		R.string.id_jo_map,
		R.string.id_ir_map,
		R.string.id_ie_map,
		R.string.id_is_map,
		R.string.id_es_map,
		R.string.id_it_map,
		R.string.id_kz_map,
		R.string.id_ca_map,
		R.string.id_cy_map,
		R.string.id_kg_map,
		R.string.id_cn_map,
		R.string.id_co_map,
		R.string.id_xk_map,
		R.string.id_cu_map,
		R.string.id_lv_map,
		R.string.id_lb_map,
		R.string.id_ly_map,
		R.string.id_lt_map,
		R.string.id_li_map,
		R.string.id_lu_map,
		R.string.id_mk_map,
		R.string.id_my_map,
		R.string.id_mv_map,
		R.string.id_mt_map,
		R.string.id_ma_map,
		R.string.id_md_map,
		R.string.id_mc_map,
		R.string.id_mn_map,
		R.string.id_np_map,
		R.string.id_nl_map,
		R.string.id_nz_map,
		R.string.id_no_map,
		R.string.id_ae_map,
		R.string.id_ps_map,
		R.string.id_pe_map,
		R.string.id_pl_map,
		R.string.id_pt_map,
		R.string.id_pr_map,
		R.string.id_ro_map,
		R.string.id_sm_map,
		R.string.id_rs_map,
		R.string.id_sg_map,
		R.string.id_sy_map,
		R.string.id_sk_map,
		R.string.id_si_map,
		R.string.id_us_map,
		R.string.id_tj_map,
		R.string.id_th_map,
		R.string.id_tn_map,
		R.string.id_tm_map,
		R.string.id_tr_map,
		R.string.id_uz_map,
		R.string.id_ua_map,
		R.string.id_fj_map,
		R.string.id_fi_map,
		R.string.id_fr_map,
		R.string.id_hr_map,
		R.string.id_cf_map,
		R.string.id_me_map,
		R.string.id_cz_map,
		R.string.id_cl_map,
		R.string.id_ch_map,
		R.string.id_se_map,
		R.string.id_lk_map,
		R.string.id_ee_map,
		R.string.id_et_map,
		R.string.id_os_map,
		R.string.id_jm_map,
		R.string.id_ru_ad,
		R.string.id_ru_al,
		R.string.id_ru_alt,
		R.string.id_ru_amu,
		R.string.id_ru_ark,
		R.string.id_ru_ast,
		R.string.id_ru_ba,
		R.string.id_ru_bel,
		R.string.id_ru_bry,
		R.string.id_ru_bu,
		R.string.id_ru_ce,
		R.string.id_ru_che,
		R.string.id_ru_chu,
		R.string.id_ru_cu,
		R.string.id_ru_da,
		R.string.id_ru_in,
		R.string.id_ru_irk,
		R.string.id_ru_iva,
		R.string.id_ru_kam,
		R.string.id_ru_kb,
		R.string.id_ru_kc,
		R.string.id_ru_kda,
		R.string.id_ru_kem,
		R.string.id_ru_kgd,
		R.string.id_ru_kgn,
		R.string.id_ru_kha,
		R.string.id_ru_khm,
		R.string.id_ru_kir,
		R.string.id_ru_kk,
		R.string.id_ru_kl,
		R.string.id_ru_klu,
		R.string.id_ru_ko,
		R.string.id_ru_kos,
		R.string.id_ru_kr,
		R.string.id_ru_krs,
		R.string.id_ru_kry,
		R.string.id_ru_kya,
		R.string.id_ru_len,
		R.string.id_ru_lip,
		R.string.id_ru_mag,
		R.string.id_ru_me,
		R.string.id_ru_mo,
		R.string.id_ru_mos,
		R.string.id_ru_mur,
		R.string.id_ru_nen,
		R.string.id_ru_ngr,
		R.string.id_ru_niz,
		R.string.id_ru_nvs,
		R.string.id_ru_oms,
		R.string.id_ru_ore,
		R.string.id_ru_orl,
		R.string.id_ru_per,
		R.string.id_ru_pnz,
		R.string.id_ru_pri,
		R.string.id_ru_psk,
		R.string.id_ru_ros,
		R.string.id_ru_rya,
		R.string.id_ru_sa,
		R.string.id_ru_sak,
		R.string.id_ru_sam,
		R.string.id_ru_sar,
		R.string.id_ru_se,
		R.string.id_ru_sev,
		R.string.id_ru_smo,
		R.string.id_ru_sta,
		R.string.id_ru_sve,
		R.string.id_ru_ta,
		R.string.id_ru_tam,
		R.string.id_ru_tom,
		R.string.id_ru_tul,
		R.string.id_ru_tve,
		R.string.id_ru_ty,
		R.string.id_ru_tyu,
		R.string.id_ru_ud,
		R.string.id_ru_uly,
		R.string.id_ru_vgg,
		R.string.id_ru_vla,
		R.string.id_ru_vlg,
		R.string.id_ru_vor,
		R.string.id_ru_yan,
		R.string.id_ru_yar,
		R.string.id_ru_yev,
		R.string.id_ru_zab,
	};
	
	/**
	 * Returns the resource for a prompt in a voice slot. Slot 0 returns the first recorded voice's
	 * raw id and slot 1 the second's. The text-to-speech slot returns a string resource id, and
	 * the user-recording slot returns an encoded id. An out-of-range slot, an unknown prompt, or a
	 * slot that matches none of these gives -1.
	 */
	public static int findVoiceResource(String voicePrompt, int index)
	{
		// Valid slots run from 0 to voiceCount - 1. The trailing no-sound entry is never a slot
		// here.
		if (index < 0 || index >= voiceCount)
			return -1;
		
		for (int i = 0; i < voicePromptNames.length; i++)
			if (voicePromptNames[i].equals(voicePrompt))
			{
				if (index == 0)
					return natalyVoiceIds[i];
				
				if (index == 1)
					return rachelVoiceIds[i];
				
				// languageId and alternativeIndex are -1 when their optional slot is absent, so a
				// real slot index never matches them.
				if (AppState.languageId != -1 && index == AppState.languageId)
					return ttsVoiceTextIds[i];
				
				// user-recorded prompts are encoded as an offset from 2147418112, see getVoiceUri
				if (AppState.alternativeIndex != -1 && index == AppState.alternativeIndex)
					return i + 2147418112;
				
				return -1;
			}
		
		return -1;
	}
	
	/**
	 * Returns the transliteration table held in the translit_ru string resource. It returns an
	 * empty string when the app language is Russian or Ukrainian, or the system language is
	 * Belarusian, so no transliteration applies then.
	 */
	public static String getTranslitString(Context context)
	{
		try
		{
			String languageCode = AppState.appLocale.getLanguage();
			String systemLanguageCode = AppState.systemLocale.getLanguage();
			String translitTable = context.getString(R.string.translit_ru);
			if (languageCode.equalsIgnoreCase("ru") || languageCode.equalsIgnoreCase("uk") || systemLanguageCode.equalsIgnoreCase("be"))
				return "";
			return translitTable;
		}
		catch (Exception error)
		{
			// Any failure, such as a locale not yet set in AppState, also yields the empty table.
			return "";
		}
	}
	
	/**
	 * Removes or expands a street-type abbreviation found at the start or end of a name. The
	 * abbreviation must be separated from the rest by one space, and the match ignores case. For
	 * example, "Main St" ends with " ST", so expand=true gives "Main STREET" and expand=false
	 * gives "Main". A name with no abbreviation comes back unchanged.
	 */
	public static String expandStreetType(String streetName, Locale locale, boolean expand)
	{
		if (streetName.length() == 0)
			return streetName;
		
		for (int i = 0; i < ruStreetAbbreviations.length; i++)
			if (streetName.toUpperCase(locale).startsWith(ruStreetAbbreviations[i] + " "))
			{
				if (!expand)
					return streetName.substring(ruStreetAbbreviations[i].length() + 1);
				
				return ruStreetTypes[i] + " " + streetName.substring(ruStreetAbbreviations[i].length() + 1);
			}
			else if (streetName.toUpperCase(locale).endsWith(" " + ruStreetAbbreviations[i]))
			{
				if (!expand)
					return streetName.substring(0, streetName.length() - ruStreetAbbreviations[i].length() - 1);
				
				return streetName.substring(0, streetName.length() - ruStreetAbbreviations[i].length() - 1) + " " + ruStreetTypes[i];
			}
		
		return streetName;
	}
	
	/**
	 * Converts between a colour-scheme file name and its display label through the
	 * colorSchemeNames pairs. With answerFileName true it maps label to file name; with false it
	 * maps file name to label. An unlisted file name loses its last four characters, so "Mine.csc"
	 * becomes "Mine". An unlisted label comes back unchanged, which getColorSchemeFileName uses to
	 * detect a miss.
	 */
	private static String convertColorSchemeName(String schemeName, boolean answerFileName)
	{
		for (int i = 0; i < colorSchemeNames.length; i += 2)
			if (schemeName.equals(answerFileName ? colorSchemeNames[i + 1] : colorSchemeNames[i]))
				return answerFileName ? colorSchemeNames[i] : colorSchemeNames[i + 1];
		
		if (!answerFileName)
			return schemeName.substring(0, schemeName.length() - 4);
		
		return schemeName;
	}
	
	/**
	 * Drops voice slot index from AppState.alternativeNames and renumbers the slots above it. For
	 * example, with names [n0, n1, tts, user, none] and voiceCount 4, removing slot 2 gives [n0,
	 * n1, user, none]. voiceCount becomes 3 and alternativeIndex moves from 3 to 2.
	 */
	public static void removeVoice(int index)
	{
		if (index < 0 || index >= voiceCount)
			return;
		
		String[] names = new String[voiceCount];
		int count = 0;
		
		// alternativeNames holds voiceCount + 1 entries because it also carries the no-sound
		// entry, so the loop copies every kept entry including that last one.
		for (int i = 0; i < voiceCount + 1; i++)
			if (i != index)
			{
				names[count] = AppState.alternativeNames[i];
				count++;
			}
		
		// count is the new array length, so a selection at or past it no longer exists and falls
		// back to the first voice.
		if (AppState.selectedLanguage >= count)
			AppState.selectedLanguage = 0;
		
		// A user voice above the removed slot moves down with its name.
		if (AppState.alternativeIndex > index)
			AppState.alternativeIndex--;
		
		AppState.alternativeNames = names;
		// The new slot count excludes the no-sound entry kept at the end of the array.
		voiceCount = count - 1;
	}
	
	// Large files are stored as numbered raw parts (name_001, name_002, ...) and joined on extraction
	private static void extractNumberedRawFiles(Context context, String fileKey, String targetDirectory)
	{
		InputStream input = null;
		FileOutputStream out = null;
		try
		{
			Resources resources = context.getResources();
			String packageName = context.getPackageName();
			
			// The loop has no bound. It ends when the next numbered part cannot be found or when
			// any step throws.
			for (int i = 1;; i++)
			{
				// Replaces the four-character extension with a three-digit part number.
				// "TourMap.bin" becomes "tourmap_001", then "tourmap_002", and so on.
				String fileName = fileKey.toLowerCase(AppState.systemLocale).replace(fileKey.substring(fileKey.length() - 4), String.format(AppState.systemLocale, "_%03d", i));
				int fileId = resources.getIdentifier(fileName, "raw", packageName);
				
				// A missing next part ends extraction normally. Any I/O error also stops it
				// silently and deletes the partial file, so the next refresh extracts it again.
				if (fileId <= 0)
					return;
				
				input = resources.openRawResource(fileId);
				// The first part creates or truncates the target file, and later parts append to
				// it, so the parts are joined in number order.
				out = new FileOutputStream(targetDirectory + fileKey, i > 1);
				// Each part allocates its own 256 KiB copy buffer.
				byte[] buffer = new byte[262144];
				
				while (true)
				{
					int readCount = input.read(buffer);
					if (readCount < 0)
						break;
					out.write(buffer, 0, readCount);
				}
				
				input.close();
				out.close();
			}
		}
		catch (Exception error)
		{
			// The error path closes whichever part was open and deletes the joined file. No
			// partial file is left to pass the exists() check in refreshResources.
			closeAfterError(input, out, new File(targetDirectory + fileKey));
		}
	}
	
	// Closes the streams of a failed copy and deletes the partial file once writing has begun
	private static void closeAfterError(InputStream input, FileOutputStream out, File target)
	{
		try
		{
			if (input != null)
				input.close();
			// A non-null output stream means the target has been created or truncated, so only
			// then is it deleted. A failure while opening the input leaves an existing file
			// untouched.
			if (out != null)
			{
				out.close();
				target.delete();
			}
		}
		catch (Exception error)
		{
		}
	}
	
	/**
	 * Sets up the app's data on external storage. The order of steps is fixed. Labels are filled
	 * first, because loadColorSchemes, the voice names and the object lookups read them. Then the
	 * directories are chosen and the resource files copied, and the schemes are loaded from the
	 * copied files. When no external storage is mounted, only the object labels and text info are
	 * refreshed. When neither primary directory is usable, the method returns without doing
	 * either.
	 */
	public static void refreshResources(Context context, boolean forceOverwrite)
	{
		Resources resources = context.getResources();
		
		for (int i = 0; i < colorSchemeLabelIds.length; i++)
			colorSchemeNames[i * 2 + 1] = context.getString(colorSchemeLabelIds[i]);
		
		String additionalDirectory = null;
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			try
			{
				if (SettingsActivity.isExternalAppDirSupported())
				{
					// getPath(context, false) supplies the data directory (routeTo) and
					// getPath(context, true) the download directory (viaName). Each gets a
					// trailing slash so later code can append file names directly.
					String storagePath = ExternalPaths.getPath(context, false);
					
					if (storagePath != null && storagePath.length() > 0)
						AppState.routeTo = (storagePath.lastIndexOf('/') != storagePath.length() - 1) ? storagePath + "/" : storagePath;
					
					storagePath = ExternalPaths.getPath(context, true);
					
					if (storagePath != null && storagePath.length() > 0)
						AppState.viaName = (storagePath.lastIndexOf('/') != storagePath.length() - 1) ? storagePath + "/" : storagePath;
					
					// A null routeMode means there is no plain download folder to offer. That is
					// the case whenever the document picker is supported.
					AppState.routeMode = SettingsActivity.isDocumentPickerSupported() ? null : (DeviceUtils.getExternalStoragePath() + "/Download/");
				}
				else
				{
					// Without the external app directory, the fixed Android/data paths under the
					// package name are built by hand.
					String packageName = context.getPackageName();
					String storagePath = DeviceUtils.getExternalStoragePath();
					
					AppState.routeTo = storagePath + "/Android/data/" + packageName + "/files/";
					AppState.viaName = storagePath + "/Android/data/" + packageName + "/cache/";
					AppState.routeMode = storagePath + "/Download/";
				}
			}
			catch (Exception error)
			{
			}
			
			try
			{
				// Any directory that cannot be found or created is set to null so later code can
				// tell it is unusable.
				if (AppState.routeMode != null)
				{
					File element = new File(AppState.routeMode);
					if (!element.exists())
						AppState.routeMode = null;
				}
				
				File externalDirectory = new File(AppState.routeTo);
				if (!externalDirectory.exists())
					if (!externalDirectory.mkdirs())
						AppState.routeTo = null;
				
				externalDirectory = new File(AppState.viaName);
				if (!externalDirectory.exists())
					if (!externalDirectory.mkdirs())
						AppState.viaName = null;
			}
			catch (Exception error)
			{
			}
			
			if (AppState.routeTo != null && AppState.viaName != null)
			{
				// storagePath and routeFrom keep the primary directories before routeTo may be
				// switched to secondary storage below.
				AppState.storagePath = AppState.routeTo;
				AppState.routeFrom = AppState.viaName;
				
				try
				{
					if (SettingsActivity.isSdkAtLeast19())
					{
						String secondaryStorage = ExternalStorage.getSecondaryStoragePath(context, false);
						String tertiaryStorage = ExternalStorage.getSecondaryStoragePath(context, true);
						
						// Secondary storage is used only when both paths are known and the
						// tertiary directory exists or can be created. additionalDirectory is set
						// whenever this holds, so its .mov files are cleaned below. routeTo and
						// viaName switch to it only if it already holds a .tmx map.
						if (secondaryStorage != null && secondaryStorage.length() > 0 && tertiaryStorage != null && tertiaryStorage.length() > 0)
						{
							File externalDirectory = new File(tertiaryStorage);
							
							if (externalDirectory.exists() || externalDirectory.mkdirs())
							{
								String[] fileList = new File(secondaryStorage).list();
								boolean mapsFound = false;
								
								if (secondaryStorage.lastIndexOf('/') != secondaryStorage.length() - 1)
									secondaryStorage = secondaryStorage + "/";
								
								additionalDirectory = secondaryStorage;
								
								for (String element : fileList)
									if (element.endsWith(".tmx"))
									{
										mapsFound = true;
										break;
									}
								
								if (mapsFound)
								{
									AppState.routeTo = secondaryStorage;
									AppState.viaName = (tertiaryStorage.lastIndexOf('/') != tertiaryStorage.length() - 1) ? tertiaryStorage + "/" : tertiaryStorage;
								}
							}
						}
					}
				}
				catch (Exception error)
				{
				}
				
				// One 256 KiB buffer is shared by every single-file copy in the loop below.
				byte[] buffer = new byte[262144];
				
				for (int i = 0; i < resourceFileIds.length; i++)
				{
					InputStream input = null;
					FileOutputStream out = null;
					File dataFile = null;
					try
					{
						String dataDirectory = AppState.routeTo;
						
						// TourMap.bin always goes to the primary directory (storagePath), even when
						// routeTo points at secondary storage.
						if (resourceFileNames[i].equals("TourMap.bin"))
							dataDirectory = AppState.storagePath;
						
						dataFile = new File(dataDirectory + resourceFileNames[i]);
						
						// Without forceOverwrite, only missing files are copied, so user edits to
						// colour schemes and other files survive a normal refresh.
						if (forceOverwrite || !dataFile.exists())
						{
							if (resourceFileNames[i].equals("TourMap.bin") || resourceFileNames[i].equals("Objects.txt"))
								extractNumberedRawFiles(context, resourceFileNames[i], dataDirectory);
							else
							{
								input = resources.openRawResource(resourceFileIds[i]);
								out = new FileOutputStream(dataFile);
								
								while (true)
								{
									int readCount = input.read(buffer);
									if (readCount < 0)
										break;
									out.write(buffer, 0, readCount);
								}
								
								input.close();
								out.close();
							}
						}
					}
					catch (Exception error)
					{
						// A failure skips only this file. The loop continues with the next
						// resource.
						closeAfterError(input, out, dataFile);
					}
				}
				
				// Deletes every .mov file from the primary directory and then from
				// additionalDirectory. An error in the first pass also skips the second.
				for (int i = 0; i < 2; i++)
					try
					{
						String mediaFolder = AppState.storagePath;
						
						if (i == 1)
							mediaFolder = additionalDirectory;
						
						if (mediaFolder != null)
						{
							String[] fileList = new File(mediaFolder).list();
							
							for (String element : fileList)
								if (element.endsWith(".mov"))
									new File(mediaFolder + element).delete();
						}
					}
					catch (Exception error)
					{
						break;
					}
				
				// This runs after the .csc files have been copied, so the bundled schemes are
				// listed even on first launch.
				loadColorSchemes();
				
				// The optional voice slots are numbered in this order: text-to-speech first, then
				// user recordings. The user slot is present only when routeTo holds reroute.wav.
				// They are numbered anew after the two built-in voices on every refresh.
				voiceCount = 2;
				AppState.languageId = -1;
				AppState.alternativeIndex = -1;
				if (SettingsActivity.isTtsSupported())
				{
					AppState.languageId = voiceCount;
					voiceCount++;
				}
				
				// For example, with text-to-speech supported and reroute.wav present, languageId
				// is 2, alternativeIndex is 3 and voiceCount is 4.
				try
				{
					if (new File(AppState.routeTo + "reroute.wav").exists())
					{
						AppState.alternativeIndex = voiceCount;
						voiceCount++;
					}
				}
				catch (Exception error)
				{
				}
				
				// One entry per voice slot plus the no-sound entry at index voiceCount. In the
				// example above it has 5 entries, with no-sound at index 4.
				AppState.alternativeNames = new String[voiceCount + 1];
				AppState.alternativeNames[0] = context.getString(R.string.voice_nataly_rus);
				AppState.alternativeNames[1] = context.getString(R.string.voice_rachel_eng);
				
				if (AppState.languageId != -1)
					AppState.alternativeNames[AppState.languageId] = context.getString(R.string.voice_texttospeech);
				
				if (AppState.alternativeIndex != -1)
					AppState.alternativeNames[AppState.alternativeIndex] = context.getString(R.string.voice_user);
				
				AppState.alternativeNames[voiceCount] = context.getString(R.string.voice_no_sound);
			}
			else
				return;
		}
		
		// Object-type labels are filled on every path that does not return early, including when
		// storage is not mounted.
		for (int i = 0; i < objectTypeLabelIds.length; i++)
			objectTypeNames[i * 2 + 1] = context.getString(objectTypeLabelIds[i]);
		
		loadTextInfo(true);
	}
	
	/**
	 * Writes the absolute hash code of AppState.lastError as decimal digits into errorFile. It
	 * writes only when that file does not exist yet and the error text is not empty, so an
	 * existing file is never overwritten.
	 */
	public static void writeHashFile(String errorFile)
	{
		try
		{
			File file = new File(errorFile);
			if (file.exists() || AppState.lastError.length() == 0)
				return;
			
			int hash = AppState.lastError.hashCode();
			// Negating Integer.MIN_VALUE leaves it negative, so that hash, like a hash of 0, fails
			// the check below and nothing is written.
			if (hash < 0)
				hash = -hash;
			
			if (hash > 0)
			{
				String hashString = Integer.toString(hash);
				FileOutputStream outFile = new FileOutputStream(file);
				
				// Each character is written as one byte. This is enough because the string holds
				// only ASCII digits.
				for (int i = 0; i < hashString.length(); i++)
					outFile.write(hashString.charAt(i));
				
				outFile.close();
			}
		}
		catch (Exception error)
		{
		}
	}
	
	/**
	 * Reads TextInfo.dat in the data directory through TMEngine. Stored values are refreshed only
	 * when the file carries a newer version. The in-memory page and duplicate tables are rebuilt
	 * when that happens or when forceLoad is true. A missing file, unparsable version or other
	 * error leaves all state as it was.
	 */
	public static void loadTextInfo(boolean forceLoad)
	{
		try
		{
			String filePath = AppState.routeTo + "TextInfo.dat";
			String parameter = TMEngine.GetTextInfo(filePath, "TextInfo");
			
			if (parameter.length() > 0)
			{
				// The TextInfo value is a version number. Pages, duplicates and the message are
				// reloaded only when it is newer than the stored textInfoVersion.
				int version = Integer.parseInt(parameter);
				
				if (AppState.textInfoVersion < version)
				{
					AppState.textInfoVersion = version;
					AppState.mapPages = TMEngine.GetTextInfo(filePath, "MapPages");
					AppState.mapDuplicates = TMEngine.GetTextInfo(filePath, "MapDuplicates");
					parameter = TMEngine.GetTextInfo(filePath, "Message_" + AppState.appLocale.getLanguage());
					
					if (parameter.length() > 0)
						parameter = parameter.replace("\\n", "\n");
					
					if (!AppState.textInfoMessage.equals(parameter))
					{
						AppState.textInfoMessage = parameter;
						
						// A non-empty message that differs from the last one raises the
						// messagePending flag.
						if (AppState.textInfoMessage.length() > 0)
							AppState.messagePending = true;
					}
					
					// The new version and texts are saved at once, so the same file is not treated
					// as newer on the next run.
					SettingsActivity.saveState();
					forceLoad = true;
				}
			}
			
			if (forceLoad)
			{
				if (AppState.mapPages.length() > 0)
				{
					// Splits the codes on single spaces into pairs with empty titles. For example,
					// "RU DE" gives ["RU", "", "DE", ""], and sortMapPages fills in the titles. An
					// empty stored string keeps the previous table.
					String[] pages = AppState.mapPages.split(" ");
					mapPages = new String[pages.length * 2];
					
					for (int i = 0; i < pages.length; i++)
					{
						mapPages[i * 2] = pages[i];
						mapPages[i * 2 + 1] = "";
					}
				}
				
				if (AppState.mapDuplicates.length() > 0)
					mapDuplicates = AppState.mapDuplicates.split(" ");
				
				// An odd-length list loses its last name so that every entry still has a partner.
				// For example, "A B C" keeps only the pair A, B.
				if (mapDuplicates.length > 0 && mapDuplicates.length % 2 != 0)
				{
					String[] duplicates = new String[mapDuplicates.length - 1];
					
					for (int i = 0; i < mapDuplicates.length - 1; i++)
						duplicates[i] = mapDuplicates[i];
					
					mapDuplicates = duplicates;
				}
				
				sortMapPages();
			}
		}
		catch (Exception error)
		{
		}
	}
	
	/**
	 * Storage counts as available when external storage is mounted, or else when the primary data
	 * directory recorded in AppState.storagePath exists as a directory.
	 */
	public static boolean isStorageAvailable()
	{
		try
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				return true;
			
			File storageDirectory = new File(AppState.storagePath);
			if (storageDirectory.exists() && storageDirectory.isDirectory())
				return true;
		}
		catch (Exception error)
		{
		}
		
		return false;
	}
	
	/**
	 * Decodes an id produced by findVoiceResource for the user-recording slot back into a .wav
	 * path under the data directory. For example, the offset plus 24 selects "reroute", giving
	 * routeTo + "reroute.wav". Ids outside the encoded range return null.
	 */
	public static Uri getVoiceUri(int voiceId)
	{
		if (voiceId >= 2147418112 && voiceId < 2147418112 + voicePromptNames.length)
		{
			String userVoicePath = AppState.routeTo + voicePromptNames[voiceId - 2147418112] + ".wav";
			return Uri.parse(userVoicePath);
		}
		return null;
	}
	
	/**
	 * Returns the label for an object-type key. An unknown key that starts with '%' loses its
	 * first and last characters, so "%FOO%" becomes "FOO". Any other unknown key comes back
	 * unchanged.
	 */
	public static String objectTypeFromKey(String key)
	{
		for (int i = 0; i < objectTypeNames.length; i += 2)
			if (objectTypeNames[i].equals(key))
				return objectTypeNames[i + 1];
		
		if (key.charAt(0) == '%')
			return key.substring(1, key.length() - 1);
		
		return key;
	}
	
	/**
	 * Lists the names in the data directory that end with a known data-file extension. The
	 * extensions do not overlap, so each name is added at most once.
	 */
	public static ArrayList<String> listDataFiles()
	{
		String[] maps = new File(AppState.routeTo).list();
		ArrayList<String> files = new ArrayList<String>();
		
		for (String element : maps)
			for (String extension : fileExtensions)
				if (element.endsWith(extension))
					files.add(element);
		
		return files;
	}
	
	/**
	 * Returns the position of the default light scheme in AppState.segmentNames, or 0 when it is
	 * not listed, so the first scheme is used instead.
	 */
	public static int getLightColorIndex()
	{
		for (int i = 0; i < AppState.segmentNames.length; i++)
			if (getColorSchemeFileName(AppState.segmentNames[i]).equalsIgnoreCase(defaultColorSchemeName))
				return i;
		
		return 0;
	}
	
	/**
	 * Index counts pairs, not array slots, so page n's code is at slot 2n. Indices past the last
	 * pair return null.
	 */
	public static String getMapPageName(int index)
	{
		if (index < 0 || (index * 2 + 1 >= mapPages.length))
			return null;
		
		return mapPages[index * 2];
	}
	
	/**
	 * Reverse of objectTypeFromKey: returns the key of the first entry whose label matches. An
	 * unknown label is wrapped in '%' signs, so "Foo" becomes "%Foo%".
	 */
	public static String typeCode(String label)
	{
		for (int i = 0; i < objectTypeNames.length; i += 2)
			if (objectTypeNames[i + 1].equals(label))
				return objectTypeNames[i];
		
		return "%" + label + "%";
	}
	
	/**
	 * Unlike getLightColorIndex, this returns -1 when no night scheme is listed, so callers can
	 * tell it is missing.
	 */
	public static int getNightColorIndex()
	{
		for (int i = 0; i < AppState.segmentNames.length; i++)
			if (getColorSchemeFileName(AppState.segmentNames[i]).equalsIgnoreCase(nightColorSchemeName))
				return i;
		
		return -1;
	}
	
	/**
	 * Same pair indexing as getMapPageName, but returns the title that sortMapPages filled in.
	 */
	public static String getMapPageTitle(int index)
	{
		if (index < 0 || (index * 2 + 1 >= mapPages.length))
			return null;
		
		return mapPages[index * 2 + 1];
	}
	
	/**
	 * Replaces every object-type key in the text with its label, working through the table in
	 * order. The keys are delimited by '%' signs, so a shorter key does not match inside a longer
	 * one.
	 */
	public static String expandObjectTypes(String info)
	{
		String expandedInfo = info;
		
		for (int i = 0; i < objectTypeNames.length; i += 2)
			expandedInfo = expandedInfo.replace(objectTypeNames[i], objectTypeNames[i + 1]);
		
		return expandedInfo;
	}
	
	/**
	 * Maps a three-letter country code to its localized map label. For example, "DEU" matches
	 * "DE~DEU", so the key "%DE-MAP%" is looked up. If the label found starts with '%', the search
	 * goes on to later entries. The code itself is returned when no usable label is found.
	 */
	public static String getCountryMapLabel(String abbreviation)
	{
		for (int i = 0; i < countryCodeMap.length; i++)
			if (countryCodeMap[i].endsWith("~" + abbreviation))
			{
				String mapLabel = objectTypeFromKey("%" + countryCodeMap[i].substring(0, 2) + "-MAP%");
				if (mapLabel.charAt(0) != '%')
					return mapLabel;
			}
		
		return abbreviation;
	}
	
	/**
	 * Loads the scheme selected by its position in AppState.segmentNames into the engine. A
	 * position out of range falls back to the first scheme. Nothing happens while the list is
	 * empty.
	 */
	public static void applyColorScheme(int colorIndex)
	{
		if (AppState.segmentNames == null || AppState.segmentNames.length == 0)
			return;
		
		int index = (colorIndex < 0 || colorIndex >= AppState.segmentNames.length) ? 0 : colorIndex;
		String colorScheme = getColorSchemeFileName(AppState.segmentNames[index]);
		int schemeStatus = TMEngine.LoadColorScheme(AppState.routeTo + colorScheme);
		
		// Engine status 2 sets nightMode and status 1 sets monochrome. Any other
		// status clears both.
		AppState.nightMode = schemeStatus == 2;
		AppState.monochrome = schemeStatus == 1;
	}
	
	public static String[] getHouseNumberSeparators()
	{
		return ruBuildingTypes;
	}
	
	/**
	 * Returns the file name for a scheme label. A label not in the table is taken to be the file's
	 * base name, so "Mine" becomes "Mine.csc". This mirrors the suffix-stripping that
	 * loadColorSchemes applies to unlisted files.
	 */
	public static String getColorSchemeFileName(String schemeName)
	{
		String answer = convertColorSchemeName(schemeName, true);
		
		if (answer.equals(schemeName))
			return schemeName + ".csc";
		
		return answer;
	}
	
	/**
	 * Returns the internal array itself, so a caller writing into it changes the table for every
	 * later reader.
	 */
	public static String[] getMapDuplicates()
	{
		return mapDuplicates;
	}
	
	public static void loadAutoZoom()
	{
		TMEngine.LoadAutoZoom(AppState.routeTo + "AutoZoom.txt");
	}
	
	public static boolean isCountryAllowed(String countryCode)
	{
		for (String element : restrictedCountryCodes)
			if (element.equalsIgnoreCase(countryCode))
				return false;
		
		return true;
	}
	
	/**
	 * Moves downloaded .tmx files from the download directory (viaName) into the data directory,
	 * replacing same-named maps. A moved file the engine does not accept as a map is deleted
	 * again. Other files are deleted when they are more than 12 hours old, shorter than four
	 * characters, or lack '-' as their third character. Returns true only when at least one
	 * accepted map was moved.
	 */
	public static boolean importDownloadedMaps()
	{
		boolean found = false;
		
		try
		{
			// list() gives null for a missing or unreadable directory. The resulting exception is
			// caught and false is returned.
			String[] maps = new File(AppState.viaName).list();
			
			if (maps.length == 0)
				return false;
			
			for (String element : maps)
			{
				File input = new File(AppState.viaName + element);
				if (element.endsWith(".tmx"))
				{
					File output = new File(AppState.routeTo + element);
					if (output.exists())
						output.delete();
					
					input.renameTo(output);
					
					if (TMEngine.CheckMapFile(output.getAbsolutePath()))
						found = true;
					else
						output.delete();
				}
				else if (System.currentTimeMillis() - input.lastModified() > 43200000 || element.length() < 4 || element.charAt(2) != '-')
					input.delete();
			}
		}
		catch (Exception error)
		{
		}
		
		return found;
	}
	
	/**
	 * Rebuilds the map list from the data directory. Maps hidden by the duplicates table are
	 * skipped, and pending segments whose file is no longer listed are dropped. The demo map is
	 * added only when no enabled segment results. Any exception stops the rebuild where it is and
	 * leaves the partial list.
	 */
	public static void refreshMapList()
	{
		try
		{
			String[] maps = new File(AppState.routeTo).list();
			AppState.routeSegments = null;
			AppState.routeSegments = new ArrayList<>();
			String[] duplicates = getMapDuplicates();
			ArrayList<String> hiddenMaps = new ArrayList<String>();
			
			// For each pair, if the shown map's file is present and not pending, the partner's
			// file is hidden. Names are compared without regard to case, and each pair hides at
			// most one file.
			for (int i = 0; i < duplicates.length; i += 2)
			{
				for (String element : maps)
					if (element.equalsIgnoreCase(duplicates[i] + ".tmx") && MapsActivity.findPendingMap(element) == null)
					{
						for (String hiddenName : maps)
							if (hiddenName.equalsIgnoreCase(duplicates[i + 1] + ".tmx"))
							{
								hiddenMaps.add(hiddenName);
								break;
							}
						
						break;
					}
			}
			
			for (String element : maps)
				if (element.endsWith(".tmx") && !element.equalsIgnoreCase(getDemoMapName()))
				{
					boolean skipMap = false;
					
					for (String hiddenName : hiddenMaps)
						if (hiddenName.equals(element))
						{
							skipMap = true;
							break;
						}
					
					if (!skipMap)
						MapsActivity.addMapFile(element);
				}
			
			int segmentsLoaded = 0;
			
			// Counts the segments that are now in the list and enabled.
			for (int i = 0; i < AppState.routeSegments.size(); i++)
				if (AppState.routeSegments.get(i).enabled)
					segmentsLoaded++;
			
			// The loop walks backwards so removing an entry does not shift entries it has not yet
			// checked.
			for (int i = AppState.pendingSegments.size() - 1; i >= 0; i--)
			{
				int j = 0;
				
				for (j = 0; j < AppState.routeSegments.size(); j++)
					if (AppState.routeSegments.get(j).fileName.equalsIgnoreCase(AppState.pendingSegments.get(i).fileName))
						break;
				
				if (j == AppState.routeSegments.size())
					AppState.pendingSegments.remove(i);
			}
			
			if (segmentsLoaded == 0)
				MapsActivity.addMapFile(getDemoMapName());
		}
		catch (Exception error)
		{
		}
	}
	
	/**
	 * Depends on position 11 of resourceFileNames ("DemoMap.tmx").
	 */
	public static String getDemoMapName()
	{
		return resourceFileNames[11];
	}
	
	/**
	 * Depends on position 12 of resourceFileNames ("Objects.txt").
	 */
	public static String getObjectsFileName()
	{
		return resourceFileNames[12];
	}
	
	/**
	 * Reads optional overrides from Settings.txt in the data directory, line by line. A missing
	 * file leaves every value unchanged. For example, the line "Scale: 1.5" sets scaleFactor to
	 * 1.5, and "FPS: 0" leaves isDebugBuild as it was.
	 */
	public static void loadSettings()
	{
		try
		{
			BufferedReader inFile = new BufferedReader(new FileReader(AppState.routeTo + "Settings.txt"));
			
			while (true)
			{
				String line = inFile.readLine();
				if (line == null)
					break;
				
				String lower = line.toLowerCase(Locale.getDefault());
				int lineLength = lower.length();
				
				// Prefixes are matched without regard to case, but values are taken from the
				// original line. The length check ensures the value is not empty. A malformed
				// number skips its line only.
				try
				{
					if (lower.startsWith("scale: ") && lineLength > 7)
						AppState.scaleFactor = Float.parseFloat(line.substring(7));
					else if (lower.startsWith("fsaa: ") && lineLength > 6)
						AppState.touchMode = Integer.parseInt(line.substring(6));
					else if (lower.startsWith("mappasswords: ") && lineLength > 14)
						AppState.mapPasswords = line.substring(14);
					else if (lower.startsWith("fps: ") && lineLength > 5)
						if (Integer.parseInt(line.substring(5)) != 0)
							AppState.isDebugBuild = true;
				}
				catch (NumberFormatException error)
				{
				}
			}
			
			inFile.close();
		}
		catch (Exception error)
		{
		}
	}
	
	/**
	 * Lists the .csc files in the data directory by their display labels, sorted in plain string
	 * order, into AppState.segmentNames. If no scheme file is found, the previous list is kept.
	 * The labels must already be filled, which refreshResources does before calling this.
	 */
	private static void loadColorSchemes()
	{
		try
		{
			String[] schemes = new File(AppState.routeTo).list();
			ArrayList<String> segmentNames = new ArrayList<String>();
			
			for (String element : schemes)
				if (element.endsWith(".csc"))
					segmentNames.add(convertColorSchemeName(element, false));
			
			if (segmentNames.size() == 0)
				return;
			
			Collections.sort(segmentNames);
			AppState.segmentNames = segmentNames.toArray(new String[segmentNames.size()]);
		}
		catch (Exception error)
		{
		}
	}
	
	/**
	 * Sets each page's title to the label of its "%XX-MAP%" key, then bubble-sorts the pairs by
	 * title, moving codes and titles together. Titles are compared by code unit, so case counts.
	 * For example, with pages DE and RU, the pair whose title sorts first comes first.
	 */
	private static void sortMapPages()
	{
		for (int i = 0; i < mapPages.length; i += 2)
			mapPages[i + 1] = MapDataManager.objectTypeFromKey("%" + mapPages[i] + "-MAP%");
		
		// Both loops step over pairs. The outer loop makes one pass fewer than there are pairs,
		// which is enough for a bubble sort to finish.
		for (int i = 0; i < mapPages.length - 2; i += 2)
			for (int j = 0; j < mapPages.length - 2; j += 2)
				if (mapPages[j + 1].compareTo(mapPages[j + 3]) > 0)
				{
					String pageName = mapPages[j];
					mapPages[j] = mapPages[j + 2];
					mapPages[j + 2] = pageName;
					pageName = mapPages[j + 1];
					mapPages[j + 1] = mapPages[j + 3];
					mapPages[j + 3] = pageName;
				}
	}
}
