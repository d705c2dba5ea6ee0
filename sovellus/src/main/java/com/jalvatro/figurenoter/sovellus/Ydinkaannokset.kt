package com.jalvatro.figurenoter.sovellus

/** Finnish source texts paired with their English translations. */
val ydinkäännökset: List<Pair<String, String>> = listOf(
    "%@ ylennettynä"
        to "%@ sharp",
    "%@: tahdin %lld kestojen summa on %@ neljäsosaa, mutta tahtilaji %lld/%lld odottaa %@."
        to "%1\$@: the durations in bar %2\$lld add up to %3\$@ quarter notes, but the time signature %4\$lld/%5\$lld expects %6\$@.",
    "%lld. maali"
        to "ending %lld",
    "1. Väri (pohjasävel)"
        to "1. Color (root)",
    "2. Väri ja kaveri (+ terssi)"
        to "2. Color and a friend (+ third)",
    "3. Väri ja kaksi kaveria (kolmisointu)"
        to "3. Color and two friends (triad)",
    "Avain on jo käytössä %lld tietokoneessa. Poista aktivointi jostakin niistä sovelluksen asetuksista."
        to "This key is already in use on %lld computers. Deactivate it on one of them in the app's settings.",
    "Basso"
        to "Bass",
    "Bassorumpu"
        to "Bass drum",
    "Epävarmat soinnut tahdeissa %@."
        to "Uncertain chords in bars %@.",
    "Esisyötön aikana soitetut sävelet jätettiin pois."
        to "Notes played during the count-in were left out.",
    "Joka iskulla"
        to "On every beat",
    "Kahdeksasosa"
        to "Eighth note",
    "Kaksi kättä (basso ja sointu)"
        to "Two hands (bass and chord)",
    "Kappale"
        to "Song",
    "Kellopeli"
        to "Glockenspiel",
    "Keskitomi"
        to "Mid tom",
    "Kirjoita soinnut muodossa C | F G | C."
        to "Write the chords as C | F G | C.",
    "Kitara"
        to "Guitar",
    "Kohotahdin kestojen summa on %@ neljäsosaa, mutta kohotahti on %@."
        to "The durations in the pickup add up to %1\$@ quarter notes, but the pickup is %2\$@.",
    "Kohotahti"
        to "Pickup",
    "Kokeile esimerkiksi C, Am tai G7."
        to "Try, for example, C, Am or G7.",
    "Kokeile tallentaa nuotti pakkaamattomana .musicxml-tiedostona."
        to "Try saving the score as an uncompressed .musicxml file.",
    "Kokeile tarkempaa ja paremmin valaistua kuvaa."
        to "Try a sharper, better-lit photo.",
    "Kokeilujakso on päättynyt."
        to "The trial has ended.",
    "Kokonuotti"
        to "Whole note",
    "Kolmio"
        to "Triangle",
    "Koodi on väärä tai vanhentunut. Tarkista se tai pyydä uusi koodi."
        to "The code is wrong or has expired. Check it or ask for a new code.",
    "Korkea tomi"
        to "High tom",
    "Koskettimisto-opaste"
        to "Keyboard guide",
    "Kuvaa sointulappu suoraan edestä ja tarpeeksi läheltä."
        to "Photograph the chord chart straight on and close enough.",
    "Kuvan tekstistä korjattiin soinnut tahteihin %@."
        to "Chords in bars %@ were corrected from the text in the image.",
    "Kuvan tekstistä lisättiin %lld tavuviivaa."
        to "%lld syllable hyphens were added from the text in the image.",
    "Kuvan tekstistä lisättiin soinnut tahteihin %@."
        to "Chords were added to bars %@ from the text in the image.",
    "Kuvan tekstiä ei voitu tunnistaa."
        to "The text in the image could not be recognised.",
    "Kuvasta ei löytynyt tekstiä."
        to "No text was found in the image.",
    "Kuvionuotit"
        to "Figurenotes",
    "Kuvionuotit © Aino Virtanen, 1996 · kuvionuottisovellukset © Eero Lehtinen, Aino Virtanen, 1998"
        to "Figurenotes © Aino Virtanen, 1996 · Figurenotes applications © Eero Lehtinen, Aino Virtanen, 1998",
    "Kuvionuottien alan ulkopuolella soitetut sävelet jätettiin pois."
        to "Notes played outside the Figurenotes range were left out.",
    "Kytke mikrofoni tai valitse äänitiedosto."
        to "Connect a microphone or choose an audio file.",
    "Lattiatomi"
        to "Floor tom",
    "Liian monta yritystä. Yritä hetken kuluttua uudelleen."
        to "Too many attempts. Try again in a minute.",
    "Liitä sointulappu, jossa soinnut ovat sanojen yläpuolella."
        to "Paste a chord chart with the chords above the lyrics.",
    "Lisenssi on keskeytetty."
        to "This license is suspended.",
    "Lisenssi on peruttu."
        to "This license has been revoked.",
    "Lisenssi on vanhentunut."
        to "This license has expired.",
    "Lisenssiavain ei ole kelvollinen. Tarkista se ja yritä uudelleen."
        to "That isn't a valid license key. Check it and try again.",
    "Lisenssiavain on toiselle tuotteelle."
        to "That license key is for a different product.",
    "Lisenssiavainta ei löytynyt."
        to "That license key wasn't found.",
    "Lisenssipalvelimeen ei saatu yhteyttä: %@"
        to "Couldn't reach the license server: %@",
    "Lisenssipalvelimella oli ongelma: %@"
        to "The license server had a problem: %@",
    "Lyhennä tiedostoa tai tallenna osa kerrallaan."
        to "Shorten the file or record one part at a time.",
    "MIDI-tiedostossa ei ole laulun sanoja eikä sointuja. Ne on lisättävä itse."
        to "The MIDI file has no lyrics or chords. You need to add them yourself.",
    "MIDI-tiedostosta ei löytynyt yhtään säveltä."
        to "No notes were found in the MIDI file.",
    "Melodia"
        to "Melody",
    "Mikrofonia ei löytynyt."
        to "No microphone was found.",
    "Mikrofonin käyttö on estetty."
        to "Microphone access is blocked.",
    "Mikrofonista ei tullut ääntä."
        to "No sound came from the microphone.",
    "MusicXML-tiedostossa ei ole yhtään tahtia."
        to "The MusicXML file has no bars.",
    "MusicXML-tiedostosta ei löytynyt yhtään stemmaa."
        to "No parts were found in the MusicXML file.",
    "Neliö"
        to "Square",
    "Neljäsosa"
        to "Quarter note",
    "Nimetön kappale"
        to "Untitled song",
    "Nokkahuilu"
        to "Recorder",
    "Nuotit tunnistettiin kuvasta. Tunnistus ei ole koskaan täydellinen: vertaa kuvaan ja korjaa."
        to "The notes were recognised from the image. Recognition is never perfect: compare with the image and correct.",
    "Nuotteja ei voitu tunnistaa."
        to "The notes could not be recognised.",
    "Nuottien tunnistus epäonnistui."
        to "Note recognition failed.",
    "Odottamaton vastaus lisenssipalvelimelta."
        to "Unexpected answer from the license server.",
    "Olet jo kirjautunut %lld laitteella. Pyydä organisaatiotasi poistamaan jokin niistä ja pyydä sitten uusi koodi."
        to "You are already signed in on %lld devices. Ask your organization to remove one of them, then ask for a new code.",
    "Osa lyömäsoittimista jätettiin pois, koska rumpusetissä ei ole niitä."
        to "Some percussion instruments were left out because the drum kit does not have them.",
    "Osa sävelten kestoista pyöristettiin lähimpään kuvionuottikestoon. Tarkista rytmi."
        to "Some note durations were rounded to the nearest Figurenotes duration. Check the rhythm.",
    "Pakattua MusicXML-tiedostoa ei voitu purkaa."
        to "The compressed MusicXML file could not be unpacked.",
    "Pakatusta tiedostosta ei löytynyt partituuria."
        to "No score was found in the compressed file.",
    "Palvelu ei palauttanut nuotteja."
        to "The service returned no notes.",
    "Palvelu vastasi odottamattomasti."
        to "The service responded unexpectedly.",
    "Palveluun ei saatu yhteyttä."
        to "Could not connect to the service.",
    "Puolinuotti"
        to "Half note",
    "Päivitä sovellus, niin tiedosto aukeaa."
        to "Update the app to open the file.",
    "Raidalta \"%@\" jätettiin pois säveliä tai merkintöjä, joita kuvionuotit eivät esitä. Tarkista raita."
        to "Notes or markings that Figurenotes cannot show were left out of the track \"%@\". Check the track.",
    "Raita %lld"
        to "Track %lld",
    "Risti"
        to "Cross",
    "Rummut"
        to "Drums",
    "Rumpujen lyöntejä pyöristettiin kahdeksasosiin, koska kuvionuoteissa ei ole lyhyempiä kestoja."
        to "Drum hits were rounded to eighths because figurenotes have no shorter durations.",
    "Salli mikrofoni Asetuksissa: Tietosuoja → Mikrofoni → Kuvionuotittaja."
        to "Allow the microphone in Settings: Privacy → Microphone → Figurenoter.",
    "Samaan kohtaan osuneista soinnuista jäi pisimpään soinut, koska tahdissa on enintään kaksi sointua."
        to "Of chords at the same place, the one that sounded longest was kept, because a bar has at most two chords.",
    "San. %@"
        to "Lyrics: %@",
    "Soinnut tunnistettiin äänestä. Tunnistus ei ole koskaan täydellinen: kuuntele ja korjaa."
        to "The chords were recognized from audio. Recognition is never perfect: listen and correct.",
    "Sointu soi vaihtoon asti"
        to "Chord held until it changes",
    "Sointuja ei löytynyt."
        to "No chords were found.",
    "Soitettu sävel on kuvionuottien alan ulkopuolella (MIDI %lld)."
        to "The note played is outside the Figurenotes range (MIDI %lld).",
    "Säkeistössä %lld on %lld tavua mutta melodiassa %lld säveltä. Tarkista tavutus tahdista %lld alkaen."
        to "Verse %1\$lld has %2\$lld syllables but the melody has %3\$lld notes. Check the hyphenation from bar %4\$lld onwards.",
    "Säv. %@ · San. %@"
        to "Music: %1\$@ · Lyrics: %2\$@",
    "Sävel, jonka kestoa kuvionuotit eivät esitä yhtenä symbolina, jaettiin kahteen."
        to "A note whose duration Figurenotes cannot show as one symbol was split in two.",
    "Tahdin %lld kestojen summa on %@ neljäsosaa, mutta tahtilaji %lld/%lld odottaa %@."
        to "The durations in bar %1\$lld add up to %2\$@ quarter notes, but the time signature %3\$lld/%4\$lld expects %5\$@.",
    "Tahdin %lld maali ei kuulu mihinkään kertaukseen."
        to "The ending in bar %lld does not belong to any repeat.",
    "Tahdin %lld maali kuului useammalle kerralle. Se tuotiin %lld. maalina."
        to "The ending in bar %1\$lld was for several passes. It was imported as ending %2\$lld.",
    "Tahdin alussa"
        to "At the start of each bar",
    "Tahdin yli jatkunut sävel jaettiin kahteen."
        to "A note held over a bar line was split in two.",
    "Tahdissa %lld alkaa kertaus, vaikka tahdissa %lld alkanut kertaus ei ole vielä päättynyt. Kertaukset eivät voi olla sisäkkäin."
        to "A repeat starts in bar %1\$lld although the repeat that started in bar %2\$lld has not ended. Repeats cannot be nested.",
    "Tahdissa %lld alkavalta kertaukselta puuttuu loppu."
        to "The repeat starting in bar %lld has no end.",
    "Tahdissa %lld on kaksoisetumerkki, joka merkittiin yksinkertaisena."
        to "Bar %lld has a double accidental, which was written as a single one.",
    "Tahdissa %lld on kesto \"%@\", jota kuvionuotit eivät esitä. Se merkittiin kahdeksasosana."
        to "Bar %1\$lld has the duration \"%2\$@\", which Figurenotes cannot show. It was written as an eighth note.",
    "Tahdissa %lld on sointumerkki \"%@\", jota ei tunnistettu."
        to "Bar %1\$lld has the chord symbol \"%2\$@\", which was not recognised.",
    "Tahdissa %lld on sävel kuvionuottien ulkopuolelta (oktaavi %lld). Se siirrettiin lähimpään tuettuun oktaaviin."
        to "Bar %1\$lld has a note outside the Figurenotes range (octave %2\$lld). It was moved to the nearest supported octave.",
    "Tahdissa on %@ iskua liikaa"
        to "The bar has %@ beats too many",
    "Tahdissa on %@ kahdeksasosaa liikaa"
        to "The bar has %@ eighth notes too many",
    "Tahdissa on puoli iskua liikaa"
        to "The bar has half a beat too many",
    "Tahdissa on puolitoista iskua liikaa"
        to "The bar has one and a half beats too many",
    "Tahdissa on yksi isku liikaa"
        to "The bar has one beat too many",
    "Tahdissa on yksi kahdeksasosa liikaa"
        to "The bar has one eighth note too many",
    "Tahdista %lld jätettiin sointusäveliä pois, koska kuvionuotit ovat yksiäänisiä."
        to "Some chord notes were left out of bar %lld, because Figurenotes shows a single melody line.",
    "Tahdista %lld ohitettiin tuntematon sävel \"%@\"."
        to "An unknown note \"%2\$@\" was skipped in bar %1\$lld.",
    "Tahdista puuttuu %@ iskua"
        to "The bar is missing %@ beats",
    "Tahdista puuttuu %@ kahdeksasosaa"
        to "The bar is missing %@ eighth notes",
    "Tahdista puuttuu puoli iskua"
        to "The bar is missing half a beat",
    "Tahdista puuttuu puolitoista iskua"
        to "The bar is missing one and a half beats",
    "Tahdista puuttuu yksi isku"
        to "The bar is missing one beat",
    "Tahdista puuttuu yksi kahdeksasosa"
        to "The bar is missing one eighth note",
    "Tahdit on päätelty soinnuista, koska teksti ei kerro rytmiä. Tarkista tahtijako ja tavuta pitkät sanat."
        to "The bars were inferred from the chords, because the text has no rhythm. Check the bars and hyphenate long words.",
    "Tahti %lld"
        to "Bar %lld",
    "Tallenna nuotinnusohjelmassa tavallisena MusicXML-tiedostona."
        to "Save it as a regular MusicXML file in your notation program.",
    "Tarkista että tiedosto ei ole vioittunut."
        to "Check that the file is not damaged.",
    "Tarkista että tiedosto on .mid-muotoa."
        to "Check that the file is in .mid format.",
    "Tarkista että tiedostossa on melodia eikä pelkkiä ohjaustietoja."
        to "Check that the file contains a melody and not only control data.",
    "Tarkista että valitsit tällä sovelluksella tallennetun tiedoston."
        to "Check that you chose a file saved with this app.",
    "Tarkista soinnut kuvaa vasten."
        to "Check the chords against the image.",
    "Tarkista verkkoyhteys ja yritä uudelleen."
        to "Check your network connection and try again.",
    "Tarkista äänitaso ja yritä uudelleen."
        to "Check the audio level and try again.",
    "Tarkista, että mikrofoni on sallittu: Järjestelmäasetukset → Tietosuoja ja suojaus → Mikrofoni → Kuvionuotittaja."
        to "Check that the microphone is allowed: System Settings → Privacy & Security → Microphone → Figurenoter.",
    "Tekstistä ei löytynyt sanoja eikä sointuja."
        to "No lyrics or chords were found in the text.",
    "Tiedosto ei ole kelvollista JSONia."
        to "The file is not valid JSON.",
    "Tiedosto ei ole kelvollista MusicXML:ää."
        to "The file is not valid MusicXML.",
    "Tiedosto on %@ Mt, ja yläraja on 10 Mt."
        to "The file is %@ MB, and the limit is 10 MB.",
    "Tiedosto on harvinaista aikajärjestettyä MusicXML:ää."
        to "The file is in the rare timewise MusicXML format.",
    "Tiedosto on tallennettu uudemmalla versiolla (%lld)."
        to "The file was saved with a newer version (%lld).",
    "Tiedostoa ei voitu lukea MIDI-tiedostona."
        to "The file could not be read as a MIDI file.",
    "Tiedostoa ei voitu lukea äänenä."
        to "The file could not be read as audio.",
    "Tiedostomuotoa \"%@\" ei voi tuoda."
        to "Files of type \"%@\" cannot be imported.",
    "Tiedoston raidat ovat ristiriitaiset."
        to "The file's tracks are inconsistent.",
    "Tiedoston sisältö ei ole kuvionuottikappale."
        to "The file does not contain a Figurenotes song.",
    "Tiedostossa oli D.C.-, D.S.-, Coda- tai Fine-merkintöjä, joita ei tuotu. Kappale soi ilman niitä."
        to "The file had D.C., D.S., Coda or Fine markings, which were not imported. The song plays without them.",
    "Tiedostossa oli päällekkäisiä säveliä. Kustakin jäi ylin, koska kuvionuotit ovat yksiäänisiä."
        to "The file had overlapping notes. The highest of each was kept, because Figurenotes shows a single melody line.",
    "Tiedostossa oli useita ääniä. Vain ylin melodia tuotiin."
        to "The file had several voices. Only the top melody was imported.",
    "Tuettu ala on C–h3, eli viisi oktaavia isosta C:stä ylöspäin."
        to "The supported range is C–b3, five octaves up from great-octave C.",
    "Tuetut muodot: MP3, M4A, WAV, AIFF. Apple Musicin kappaleet ovat kopiosuojattuja, eikä niitä voi tunnistaa."
        to "Supported formats: MP3, M4A, WAV, AIFF. Songs from Apple Music are copy-protected and cannot be recognized.",
    "Tuetut muodot: MusicXML (.musicxml, .xml, .mxl) ja MIDI (.mid)."
        to "Supported formats: MusicXML (.musicxml, .xml, .mxl) and MIDI (.mid).",
    "Tunnistus kesti liian kauan."
        to "Recognition took too long.",
    "Tunnistus peruttiin."
        to "Recognition was cancelled.",
    "Tunnistus tarvitsee vähintään muutaman tahdin, yli 4 sekuntia."
        to "Recognition needs at least a few bars, over 4 seconds.",
    "Tällä sähköpostiosoitteella ei ole voimassa olevaa lisenssiä. Ota yhteyttä organisaatioosi."
        to "This email address has no valid license. Contact your organization.",
    "Valitse .kuvionuotit.json-tiedosto."
        to "Choose a .kuvionuotit.json file.",
    "Varmista että tallennus onnistui nuotinnusohjelmassa."
        to "Make sure the file was saved correctly in your notation program.",
    "Vasemman käden sointua ei tunnistettu, joten se merkittiin kysymysmerkillä."
        to "A left-hand chord was not recognized, so it was marked with a question mark.",
    "Vasemman käden yksittäiset sävelet ohitettiin, koska sointuun tarvitaan vähintään kaksi säveltä."
        to "Single left-hand notes were skipped, because a chord needs at least two notes.",
    "Vinoneliö"
        to "Diamond",
    "Virveli"
        to "Snare",
    "Vuorokäsin (valssikomppi)"
        to "Alternating hands (waltz pattern)",
    "Väri kertoo sävelen, muoto oktaavin. Mustat koskettimet ovat viereisen valkoisen sävelen ylennyksiä tai alennuksia."
        to "The colour shows the note and the shape shows the octave. Black keys are sharps or flats of the neighbouring white note.",
    "Yhtä aikaa soitetuista sävelistä jäi ylin, koska kuvionuotit ovat yksiäänisiä."
        to "Of notes played together, the highest was kept, because Figurenotes shows a single melody line.",
    "Ympyrä"
        to "Circle",
    "Yritä uudelleen hetken päästä."
        to "Try again in a moment.",
    "iso"
        to "great",
    "iso oktaavi C–H"
        to "great octave C–B",
    "kaksiviivainen"
        to "two-line",
    "kaksiviivainen c2–h2"
        to "two-line c2–b2",
    "kertaus alkaa"
        to "repeat starts",
    "kertaus päättyy, %lld kertaa"
        to "repeat ends, %lld times",
    "kolmiviivainen"
        to "three-line",
    "kolmiviivainen c3–h3"
        to "three-line c3–b3",
    "pieni"
        to "small",
    "pieni oktaavi c–h"
        to "small octave c–b",
    "soinnut %@"
        to "chords %@",
    "tarkistettava"
        to "needs checking",
    "tauko %@"
        to "rest %@",
    "toisto %@"
        to "repeat %@",
    "tuntematon"
        to "unknown",
    "yksiviivainen"
        to "one-line",
    "yksiviivainen c1–h1"
        to "one-line c1–b1",
    "Ääness\u00e4 ei kuulunut mitään."
        to "Nothing could be heard in the audio.",
    "Ääni on %lld min pitkä, ja yläraja on 10 min."
        to "The audio is %lld min long, and the limit is 10 min.",
    "Ääni on liian lyhyt."
        to "The audio is too short.",
)
