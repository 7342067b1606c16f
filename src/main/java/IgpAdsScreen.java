/*
 * Runs two full-screen promotion screens on a fixed 130×130 canvas: a list of promotion items
 * built from application properties, and a single-link screen built from URL-GLIVE. init reads the
 * properties once into static tables of item ids, URLs and sub-list entries. openScreen or
 * openGliveScreen then resets the shared state, and the caller alternates handleKey/handleGliveKey
 * with paint/paintGlive. In state 0 each key call loads one more resource step from the /dataIGP
 * index (texts, bitmap font, icons, item images); state 1 is browsing, state 2 reloads another
 * item's images, and state 3 releases everything. Both screens share the same static fields, and
 * pressing fire stores the chosen URL in pendingUrl.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * IGP（ゲーム内プロモーション）画面と GLive 画面のヘルパー。
 */
public final class IgpAdsScreen {

    // ===== public API =====
    public static void init(MIDlet midlet) {
        // Kept for later getAppProperty calls in loadUrlParam, loadSubItems and checkGliveUrl.
        IgpAdsScreen.midlet = midlet;
        // Keys of promo items 0, 1 and 2, looked up inside IGP-PROMOS in template mode or as the
        // property URL-<key> otherwise.
        String[] key = { "BLB2", "RF08", "MBRC" };

        // Item ids are 0-2 promos, 3 the promo category, 4 and 5 the two sub-lists and 6 the
        // operator item; items stores the ids that pass validation in the order they are added
        // below, so its seven slots fit every id once.
        IgpAdsScreen.itemCount = 0;
        IgpAdsScreen.items = new int[7];
        IgpAdsScreen.itemUrls = new String[7];

        // Five keys per sub-list. The last one (WN, BS) is slot 4, which loadSubItems looks up in
        // IGP-CATEGORIES with the operator template instead of the sub-list's own property.
        String[][] subKeys = { { "ASCR", "CSIM", "MIDP", "DITW", "WN" },
                { "MBO2", "BUBA", "ASP3", "MMN", "BS" } };
        IgpAdsScreen.subItemUrls = new String[2][];
        IgpAdsScreen.subItems = new int[2][];
        IgpAdsScreen.subItemIdx = new int[2][];
        IgpAdsScreen.subItemCount = new int[2];

        // JAD の URL テンプレートがあれば新フォーマット（IGP-*）を使用
        try {
            // getAppProperty returns null for an absent property, so trim throws and the catch
            // leaves urlTemplateAvailable false, which selects the URL-<key> properties everywhere
            // below.
            IgpAdsScreen.urlTemplate = midlet.getAppProperty("URL-TEMPLATE-GAME").trim();
            IgpAdsScreen.urlTemplateAvailable = true;
        } catch (Exception e) {
        }

        // Starts empty so an absent IGP-VERSION leaves an empty version, and the fire key then
        // adds no "&ver=" suffix.
        String version = "";
        try {
            version = midlet.getAppProperty("IGP-VERSION").trim();
        } catch (Exception e) {
        }
        IgpAdsScreen.igpVersion = version;

        // プロモーション項目 0〜2 の URL を読み込む
        for (int i = 0; i < 3; i++) {
            // Order matters: itemCount grows in call order, so items lists the promos first, then
            // category 3, the sub-lists 4 and 5, and the operator item 6 last.
            loadUrlParam(i, key[i], 7, "IGP-PROMOS", IgpAdsScreen.urlTemplate);
        }
        {
            String code = null;
            try {
                // オペレータ URL
                code = midlet.getAppProperty("URL-OPERATOR");
                // Checked with all three isValid bits, so an empty value, "DEL", "NO" or "0"
                // leaves operator null.
                if (isValid(code, 7))
                    IgpAdsScreen.operator = code;

                // プロモーションテキスト。"\n" は改行として扱う
                code = midlet.getAppProperty("URL-PT");
                if (code != null) {
                    IgpAdsScreen.promoText = "";
                    // Example: URL-PT "New\nGames" becomes "NEW", a line break, then "GAMES". A
                    // backslash not followed by n or N is copied unchanged.
                    for (int i = 0, L = code.length(); i < L; i++) {
                        char c = code.charAt(i);
                        if (i < L - 1 && c == '\\'
                                && (code.charAt(i + 1) == 'n' || code.charAt(i + 1) == 'N')) {
                            IgpAdsScreen.promoText += '\n';
                            i++;
                        } else
                            IgpAdsScreen.promoText += c;
                    }
                    IgpAdsScreen.promoText = IgpAdsScreen.promoText.toUpperCase();
                    // Checked after the conversion, so a property holding only "no" or "del" in
                    // any letter case is dropped as well.
                    if (!isValid(IgpAdsScreen.promoText, 7))
                        IgpAdsScreen.promoText = null;
                }
            } catch (Exception e) {
            }
        }
        // Category item 3 needs an operator URL because its template is the operator followed by
        // "&ctg=XXXX", where lookupUrlParam puts the PROMO value in place of XXXX.
        if (isValid(IgpAdsScreen.operator, 7))
            loadUrlParam(3, "PROMO", 7, "IGP-CATEGORIES", IgpAdsScreen.operator + "&ctg=XXXX");

        // Sub-list 0 becomes item 4 with text ids 9 to 13, and sub-list 1 becomes item 5 with text
        // ids 14 to 18, one per slot.
        loadSubItems(0, subKeys[0], 4, 5, 9, "IGP-WN");
        loadSubItems(1, subKeys[1], 5, 5, 14, "IGP-BS");

        // オペレータ項目 (6) を追加
        if (!IgpAdsScreen.urlTemplateAvailable
                || isValid(lookupUrlParam(midlet.getAppProperty("IGP-CATEGORIES"), "OP", IgpAdsScreen.operator),
                        7)) {
            IgpAdsScreen.itemUrls[6] = IgpAdsScreen.operator;
            // itemUrls[6] is assigned whenever the condition above holds. The item is listed only
            // if the operator URL itself is valid; in template mode the OP value only gates this
            // and is not used as the URL.
            if (isValid(IgpAdsScreen.operator, 7))
                IgpAdsScreen.items[IgpAdsScreen.itemCount++] = 6;
        }

        // The list screen runs only if at least one item passed validation. Otherwise handleKey
        // returns true at once and paint draws nothing.
        IgpAdsScreen.active = IgpAdsScreen.itemCount > 0;
        checkGliveUrl();
        // Seven loading steps: tti 0 to 4 load shared resources, 5 loads the current item's images
        // and 6 drops the index; see handleKey state 0.
        IgpAdsScreen.TTIMAX = 6;
    }

    /**
     * The bits of conditions are: 1 rejects null or blank, 2 rejects "DEL", and 4 rejects "NO" or
     * "0". Values are compared after trim and ignoring case. A null passes only when bit 1 is
     * clear. Example with 7: " no " and "" fail, "abc" passes.
     */
    private static boolean isValid(String term, int conditions) {
        if (term == null) {
            if ((conditions & 1) == 0)
                return true;
            else
                return false;
        }
        term = term.trim();
        if (((conditions & 1) != 0 && term.length() == 0)
                || ((conditions & 2) != 0 && term.toUpperCase().compareTo("DEL") == 0)
                || ((conditions & 4) != 0
                        && (term.toUpperCase().compareTo("NO") == 0 || term.toUpperCase().compareTo("0") == 0))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the value of paramName from a semicolon-separated "KEY=value" list and expands it into
     * the template. Example: list "BLB2=x1;RF08=DEL" with template "base?g=XXXX" gives "base?g=x1"
     * for BLB2, "DEL" unchanged for RF08, and "" for an absent key. Values "", "0" and "NO" become
     * "", and an OP value is returned raw. Any null input or a blank template gives "".
     */
    private static String lookupUrlParam(String urlParams, String paramName, String urlTemplate) {
        String urlParam = "";

        try {
            if (urlTemplate != null && urlParams != null && paramName != null) {
                int paramStart = urlParams.indexOf(paramName + "=");
                urlTemplate = urlTemplate.trim();
                if (paramStart >= 0 && urlTemplate.length() > 0) {
                    int start = paramStart + paramName.length() + 1;
                    // The value ends at the next ";" or at the end of the list.
                    int end = urlParams.indexOf(";", start);
                    if (end < 0)
                        end = urlParams.length();
                    urlParam = urlParams.substring(start, end);

                    urlParam = urlParam.trim();
                    if (urlParam.length() == 0 || urlParam.compareTo("0") == 0
                            || urlParam.toUpperCase().compareTo("NO") == 0)
                        urlParam = "";
                    else if (urlParam.toUpperCase().compareTo("DEL") != 0 && paramName.compareTo("OP") != 0) {
                        // Only the first XXXX is replaced. If the template has none, indexOf gives
                        // -1, substring throws, and the catch returns "".
                        int placeholderPos = urlTemplate.indexOf(URL_PLACEHOLDER);
                        urlParam = urlTemplate.substring(0, placeholderPos) + urlParam
                                + urlTemplate.substring(placeholderPos + URL_PLACEHOLDER.length());
                    }
                }
            }
        } catch (Exception e) {
            urlParam = "";
        }

        return urlParam;
    }

    /**
     * Fills itemUrls[item] either from the list in property jadKey (template mode) or from the
     * property URL-<urlKey>. It appends item to items only when the result passes isValid. An
     * exception leaves the item unlisted.
     */
    private static void loadUrlParam(int item, String urlKey, int conditions, String jadKey, String urlTemplate) {
        try {
            if (IgpAdsScreen.urlTemplateAvailable) {
                IgpAdsScreen.itemUrls[item] = lookupUrlParam(midlet.getAppProperty(jadKey), urlKey, urlTemplate);
            } else {
                IgpAdsScreen.itemUrls[item] = midlet.getAppProperty("URL-" + urlKey);
            }
            if (isValid(IgpAdsScreen.itemUrls[item], 7)) {
                IgpAdsScreen.items[IgpAdsScreen.itemCount++] = item;
                if (IgpAdsScreen.itemUrls[item].toUpperCase().compareTo("NO") == 0
                        || IgpAdsScreen.itemUrls[item].toUpperCase().compareTo("0") == 0)
                    IgpAdsScreen.itemUrls[item] = "";
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills sub-list subItem from its five keys and appends item to items if at least one entry is
     * valid. subItemUrls is compacted to the valid URLs in order. subItemIdx maps each compact
     * position back to its key slot. subItems holds text id defaultLabel + slot, indexed by slot.
     * Example: defaultLabel 9 with only slots 1 and 3 valid gives subItemUrls {url1, url3},
     * subItemIdx {1, 3}, subItems[1] = 10, subItems[3] = 12.
     */
    private static void loadSubItems(int subItem, String[] urlSubKey, int item, int leaveIndex, int defaultLabel,
            String jadKey) {
        // New five-slot arrays on every call. Slots that are never filled keep a null URL and text
        // id 0, so paint reaches entries only through subItemIdx.
        IgpAdsScreen.subItemUrls[subItem] = new String[5];
        IgpAdsScreen.subItems[subItem] = new int[5];
        IgpAdsScreen.subItemIdx[subItem] = new int[5];
        String urlParams = "";
        String urlTemplate = "";
        int count = 0;

        if (IgpAdsScreen.urlTemplateAvailable) {
            try {
                // In template mode jadKey is replaced by that property's value, the
                // "KEY=value;..." list that the loop below parses.
                jadKey = midlet.getAppProperty(jadKey);
                urlTemplate = IgpAdsScreen.urlTemplate;
            } catch (Exception e) {
            }
        }

        for (int i = 0; i < urlSubKey.length; i++) {
            try {
                String url = "";
                // Slot 4 reads URL-WN or URL-BS directly in old mode. In template mode it is read
                // from IGP-CATEGORIES with the operator template, and only for a non-empty
                // operator. A null operator throws in that check and the catch skips the slot.
                if (i == 4) {
                    if (!IgpAdsScreen.urlTemplateAvailable)
                        url = midlet.getAppProperty(urlKeyPrefixes[subItem]);
                    else if (IgpAdsScreen.operator.length() > 0) {
                        urlParams = midlet.getAppProperty("IGP-CATEGORIES");
                        url = lookupUrlParam(urlParams, urlSubKey[i], IgpAdsScreen.operator + "&ctg=XXXX");
                    }
                } else {
                    if (!IgpAdsScreen.urlTemplateAvailable) {
                        url = midlet.getAppProperty(urlKeyPrefixes[subItem] + "-" + urlSubKey[i]);
                    } else {
                        url = lookupUrlParam(jadKey, urlSubKey[i], urlTemplate);
                    }
                }
                // Slots that fail isValid, such as "DEL" or "0", are skipped, so count and the
                // compact arrays hold only usable entries.
                if (isValid(url, 7)) {
                    IgpAdsScreen.subItemUrls[subItem][count] = url;
                    IgpAdsScreen.subItemIdx[subItem][count++] = i;
                    IgpAdsScreen.subItems[subItem][i] = defaultLabel + i;
                }
            } catch (Exception e) {
            }
        }

        // A sub-list with no valid slot stays out of items and keeps subItemCount 0.
        if (count > 0) {
            IgpAdsScreen.items[IgpAdsScreen.itemCount++] = item;
            IgpAdsScreen.subItemCount[subItem] = count;
        }
    }

    /**
     * Call after init. msgTag must be non-null because it is upper-cased. tti starts at -1 so the
     * first handleKey call loads step 0. The width array allocated here is the one drawText fills.
     * curItem is the first listed item, whose images step 5 loads.
     */
    public static void openScreen(String msgTag, int id) {
        IgpAdsScreen.textSectionsToSkip = 0;
        IgpAdsScreen.crtMsgTag = msgTag.toUpperCase();
        IgpAdsScreen.tti = -1;
        IgpAdsScreen.state = 0;
        IgpAdsScreen.selItem = 0;
        IgpAdsScreen.curItem = IgpAdsScreen.items[0];
        IgpAdsScreen.itemSubScroll = 0;
        IgpAdsScreen.subIndex = 0;
        IgpAdsScreen.curFont = 0;
        IgpAdsScreen.width = new int[10];
    }

    /**
     * Runs one loading step, parsing from byte 0 because dp is reset. Step 5 + item id loads that
     * item's images: steps 5-7 load the icon of items 0-2 from entries 3-5, step 8 loads item 3's
     * picture from entry 6, steps 9 and 10 load the sub-list images from entries 7 and 8, step 11
     * recolours entry 6 into item 6's banner, and step 12 drops the index.
     */
    private static void loadStep(int step) {
        IgpAdsScreen.dp = 0;
        int i = 0;
        int subItem = step - 5;

        int set = 0;
        int entry = 0;
        int begin = 0;
        int end = 0;

        // カテゴリーアイコンの仮画像
        if (subItem > 0 && step < 12)
            IgpAdsScreen.items_i[subItem] = IgpAdsScreen.icons_i[6];

        // Steps 6 to 11 first set items_i of their item to the generic icon icons_i[6], loaded in
        // step 4. Steps 6 and 7 then overwrite it in the default case, while items 3 to 6 keep it.
        switch (step) {
            // 画像配列の確保
            case 0:
                // The sizes match fixed counts: 8 interface icons, 7 item ids and 5 slots per
                // sub-list.
                IgpAdsScreen.icons_i = new Image[8];
                IgpAdsScreen.items_i = new Image[7];
                IgpAdsScreen.subImgs_i = new Image[2][];
                IgpAdsScreen.subImgs_i[0] = new Image[5];
                IgpAdsScreen.subImgs_i[1] = new Image[5];
                break;
            // インデックス
            case 1:
                // With keepInMemory true every entry is read into romModules now, so steps 2-4
                // read from memory until step 12 clears the cache.
                loadIndex("/dataIGP", true);
                break;

            // テキスト
            case 2: {
                // Text entry layout: textSectionsToSkip length-prefixed sections to skip, an unused
                // ushort, a ushort byte size followed by the string data, another unused ushort,
                // then the string count and count - 1 end offsets.
                byte[] b = readEntry(0, false);

                // 先頭の textSectionsToSkip 個のセクションをスキップ
                for (i = 0; i < IgpAdsScreen.textSectionsToSkip; i++) {
                    // Each skipped section is a ushort byte length followed by that many bytes.
                    end = readUShort(b);
                    IgpAdsScreen.dp += end;
                }

                end = readUShort(b);

                // ストリング本文（文字列バイト数）
                end = readUShort(b);
                // texts is sized by the byte count of the string data rather than by the string
                // count read later.
                IgpAdsScreen.texts = new String[end];
                byte[] strBuff = new byte[end];
                System.arraycopy(b, IgpAdsScreen.dp, strBuff, 0, end);
                IgpAdsScreen.dp += end;

                readUShort(b);

                // 文字列の終端オフセット表の要素数
                int stringCount = (b[IgpAdsScreen.dp++]) & 0xff | ((b[IgpAdsScreen.dp++] & 0xff) << 8);
                int strLen;
                IgpAdsScreen.texts_end = new short[stringCount];

                for (i = 0; i < stringCount - 1; i++)
                    IgpAdsScreen.texts_end[i] = (short) (((b[IgpAdsScreen.dp++]) & 0xff)
                            + ((b[IgpAdsScreen.dp++] & 0xff) << 8));
                // Each offset marks the end of a string including one terminator byte, hence the
                // -1 in strLen. Example: offsets {4, 9} give string 0 from bytes 0..2 and string 1
                // from bytes 4..7.
                IgpAdsScreen.texts_end[stringCount - 1] = (short) end; // 最後の終端は文字列本体の最後

                for (set = 0; set < stringCount; set++) {
                    begin = set == 0 ? 0 : IgpAdsScreen.texts_end[set - 1] & 0xffff;
                    strLen = (IgpAdsScreen.texts_end[set] & 0xffff) - begin - 1;

                    // A zero-length string leaves texts[set] null.
                    if (strLen != 0) {
                        try {
                            // UTF-8 でエンコードされた文字列を復号
                            StringBuffer s = new StringBuffer(strLen / 2 + 2);
                            // Decodes 1- to 3-byte UTF-8 sequences into chars. Example: bytes C3
                            // A9 give (0x03 << 6) | 0x29 = 0xE9. A malformed or 4-byte lead
                            // throws, and the catch leaves only that string null while the others
                            // still load.
                            for (int c = begin; c < begin + strLen;) {
                                // 1バイトコード
                                if ((strBuff[c] & 0x80) == 0x00)
                                    s.append((char) (strBuff[c++] & 0x00ff));
                                // 2バイトコード
                                else if ((strBuff[c] & 0xe0) == 0xc0) {
                                    if (c + 1 < begin + strLen && (strBuff[c + 1] & 0xc0) == 0x80)
                                        s.append((char) (((strBuff[c++] & 0x1f) << 6) | (strBuff[c++] & 0x3f)));
                                    else
                                        throw new Exception();
                                    // 3バイトコード
                                } else if ((strBuff[c] & 0xf0) == 0xe0) {
                                    if (c + 2 < begin + strLen && (strBuff[c + 1] & 0xc0) == 0x80
                                            && (strBuff[c + 2] & 0xc0) == 0x80)
                                        s.append((char) (((strBuff[c++] & 0x0f) << 12) | ((strBuff[c++] & 0x3f) << 6)
                                                | (strBuff[c++] & 0x3f)));
                                    else
                                        throw new Exception();
                                } else
                                    throw new Exception();
                            }

                            // Upper-cased here; the text step in handleGliveKey keeps the original
                            // case.
                            IgpAdsScreen.texts[set] = s.toString().toUpperCase();
                        } catch (Exception e) {
                        }
                    }
                }
            }
                break;

            // フォント
            case 3: {
                IgpAdsScreen.fonts_i = new Image[2];
                // Entry 1 holds: a ushort PNG length and the PNG atlas, a ushort byte size of the
                // glyph table (6 bytes per glyph), a ushort highest char code, then per glyph a
                // ushort code and x, y, width and height bytes.
                byte[] b = readEntry(1, false);

                end = readUShort(b);
                // Rewinds so readImage reads the same length prefix again; end was needed only for
                // the recoloured copy.
                IgpAdsScreen.dp = 0;
                IgpAdsScreen.fonts_i[0] = readImage(b);
                // Font 1 is the same atlas with its first non-transparent pure black palette entry
                // turned RED. createRecoloredImage puts the bytes back afterwards, so parsing
                // continues on unchanged data. If no such entry exists it returns null.
                IgpAdsScreen.fonts_i[1] = createRecoloredImage(b, 2, end, 0x000000, RED);

                int n_chars = readUShort(b) / 6;
                // The table is indexed directly by char code, so every char drawText meets must be
                // below this size.
                IgpAdsScreen.fontMap = new byte[readUShort(b) + 1][4];
                for (i = 0; i < n_chars; i++) {
                    int charId = readUShort(b) & 0xffff;
                    // x, y, 幅、高さ
                    IgpAdsScreen.fontMap[charId][0] = readByte(b);
                    IgpAdsScreen.fontMap[charId][1] = readByte(b);
                    IgpAdsScreen.fontMap[charId][2] = readByte(b);
                    IgpAdsScreen.fontMap[charId][3] = readByte(b);
                    // 空白文字の高さを行の高さとして使う
                    if (charId == 32)
                        IgpAdsScreen.charHeight = IgpAdsScreen.fontMap[charId][3] & 0xff;
                }
                break;
            }

            // 矢印・ソフトキーなどのアイコン
            case 4: {
                // Icon order as used by paint and loadStep: 0/1 left arrow pressed/normal, 2/3
                // right arrow pressed/normal, 4 left soft key, 5 right soft key, 6 generic item
                // icon, 7 icon for sub-list slot 4.
                byte[] b = readEntry(2, false);
                for (i = 0; i < 8; i++)
                    IgpAdsScreen.icons_i[i] = readImage(b);
                break;
            }

            // プロモーション画像とオペレータバナー
            case 8:
            case 11: {
                // Both steps read entry 6: step 8 decodes it as is for item 3, and step 11
                // recolours it for item 6. b.length - 2 is the PNG length after its 2-byte prefix.
                byte[] b = readEntry(6, false);

                if (step == 11)
                    IgpAdsScreen.banner = createRecoloredImage(b, 2, b.length - 2, 0xFF3300, 0x00598B);

                if (step == 8)
                    IgpAdsScreen.image = readImage(b);
                break;
            }

            // サブアイテムリソース
            case 9:
                // Step 9 fills sub-list 0 from entry 7 and step 10 fills sub-list 1 from entry 8.
                // Each fills four images into slots 0-3.
                end = 4;
                entry = 7;
                // fall through
            case 10: {
                if (step == 10) {
                    set = 1;
                    end = 4;
                    entry = 8;
                }
                byte[] b = readEntry(entry, false);

                for (; i < end; i++)
                    IgpAdsScreen.subImgs_i[set][i] = readImage(b);
                // After the loop i is 4, so slot 4, the operator category entry, always shows icon
                // 7.
                IgpAdsScreen.subImgs_i[set][i] = IgpAdsScreen.icons_i[7];

                break;
            }

            case 12:
                // 不要になったので解放
                clearCache();
                break;

            // カテゴリーアイコン
            default:
                // Reached for steps 5-7 only (items 0-2), reading the icon from entry item id + 3.
                IgpAdsScreen.items_i[subItem] = readImage(readEntry(subItem + 3, false));
                break;
        }
    }

    /**
     * With dumpAll false only the per-item images are dropped and the array shells survive, so
     * loadStep can refill them while the font, icons and texts stay. With true everything goes
     * before the screen closes.
     */
    private static void releaseAssets(boolean dumpAll) {
        int i = 0;

        if (dumpAll) {
            IgpAdsScreen.fontMap = null;
            IgpAdsScreen.fonts_i = null;

            for (i = 0; i < 8; i++)
                IgpAdsScreen.icons_i[i] = null;
            IgpAdsScreen.icons_i = null;
        }

        // カテゴリーアイテム
        for (i = 0; i < 7; i++)
            IgpAdsScreen.items_i[i] = null;
        if (dumpAll)
            IgpAdsScreen.items_i = null;

        // プロモーション画像
        IgpAdsScreen.image = null;

        // オペレータバナー
        IgpAdsScreen.banner = null;

        for (int c = 0; c < IgpAdsScreen.subImgs_i.length; c++) {
            if (IgpAdsScreen.subImgs_i[c] != null) {
                for (int b = 0; b < IgpAdsScreen.subImgs_i[c].length; b++) {
                    // サブアイテム画像を解放
                    IgpAdsScreen.subImgs_i[c][b] = null;
                }
            }
        }
        if (dumpAll)
            IgpAdsScreen.subImgs_i = null;

        if (dumpAll) {
            // ストリングの終端オフセット
            IgpAdsScreen.texts_end = null;
            // ストリング
            IgpAdsScreen.texts = null;

            IgpAdsScreen.width = null;
            IgpAdsScreen.crtMsgTag = null;
        }

        System.gc();
    }

    /**
     * Must be called repeatedly, with or without a key. In state 0 each call loads one step, and
     * in state 2 one call does the whole reload. Returns true when the screen is done: when it is
     * inactive, or on the call after NAV_EXIT, which releases all assets.
     */
    public static boolean handleKey(int key) {
        if (!IgpAdsScreen.active)
            return true;

        switch (IgpAdsScreen.state) {
            case 0:
                // tti is compared before the increment. Starting at -1, calls one to seven load
                // steps 0-4, the item step and step 12; the eighth call sees 6 and enters state 1.
                if (IgpAdsScreen.tti++ >= IgpAdsScreen.TTIMAX) {
                    enterState(1);
                    break;
                }
                // Step numbers 5 and 6 are remapped: 5 becomes 5 + curItem to load that item's
                // images, and 6 becomes step 12.
                if (IgpAdsScreen.tti == 5)
                    loadStep(5 + IgpAdsScreen.curItem);
                else if (IgpAdsScreen.tti == 6)
                    loadStep(12);
                else
                    loadStep(IgpAdsScreen.tti);
                break;
            case 1:
                switch (key) {
                    // 上
                    case NAV_UP:
                    case KEY_UP:
                        // Up and down move only inside a sub-list. subIndex is the cursor and
                        // itemSubScroll the first visible row, shifted so the cursor stays in
                        // view.
                        if (!IgpAdsScreen.bShowSub)
                            break;
                        if (IgpAdsScreen.subIndex > 0) {
                            IgpAdsScreen.subIndex--;
                            if (IgpAdsScreen.subIndex - IgpAdsScreen.itemSubScroll < 0)
                                IgpAdsScreen.itemSubScroll--;
                        }
                        break;

                    // 左
                    case NAV_LEFT:
                    case KEY_LEFT: {
                        if (IgpAdsScreen.itemCount > 1) {
                            // Wraps around: position 0 goes to itemCount - 1.
                            if (IgpAdsScreen.selItem-- == 0)
                                IgpAdsScreen.selItem = IgpAdsScreen.itemCount - 1;
                            // bLeft draws the left arrow pressed; paint clears it. The shared code
                            // below moves forward only for a right key.
                            IgpAdsScreen.bLeft = true;
                        } else {
                            break;
                        }
                    }
                    // fall through
                    case KEY_RIGHT:
                    case NAV_RIGHT: {
                        if (IgpAdsScreen.itemCount > 1) {
                            if (key == KEY_RIGHT || key == NAV_RIGHT) {
                                // Wraps from the last position back to 0.
                                if (IgpAdsScreen.selItem++ == IgpAdsScreen.itemCount - 1)
                                    IgpAdsScreen.selItem = 0;
                                IgpAdsScreen.bRight = true;
                            }
                            // 次または前のアイテムに切り替える
                            IgpAdsScreen.itemSubScroll = 0;
                            IgpAdsScreen.subIndex = 0;
                            // enterState reads items[selItem] into curItem; the next call, in
                            // state 2, reloads the images for it.
                            enterState(2);
                        }
                        break;
                    }

                    // 決定
                    case NAV_FIRE:
                    case KEY_FIRE:

                        // For sub-lists, subIndex is the position in the compacted subItemUrls.
                        String url = IgpAdsScreen.itemUrls[IgpAdsScreen.curItem];
                        if (IgpAdsScreen.bShowSub)
                            url = IgpAdsScreen.subItemUrls[IgpAdsScreen.subItem][IgpAdsScreen.subIndex];

                        // An empty or null URL leaves pendingUrl unchanged. The version suffix is
                        // added only when igpVersion is non-empty and the template has no "&ver="
                        // yet and contains one particular host name.
                        if (url != null && url.length() > 0) {
                            // バージョンパラメータ追加
                            if (igpVersion.length() > 0 && urlTemplate != null
                                    && urlTemplate.toLowerCase().indexOf("&ver=") == -1
                                    && urlTemplate.toLowerCase().indexOf("ads.publisher.example") >= 0)
                                url = url + "&ver=" + igpVersion;
                            IgpAdsScreen.pendingUrl = url;
                        }
                        break;

                    // 終了
                    case NAV_EXIT:
                        // Assets are released by the next call, in state 3, which is also the one
                        // that returns true.
                        IgpAdsScreen.state = 3;

                        break;

                    // 下
                    case NAV_DOWN:
                    case KEY_DOWN:
                        if (!IgpAdsScreen.bShowSub)
                            break;
                        // subVisible is the number of valid entries, so the cursor stops at the
                        // last one without wrapping.
                        if (IgpAdsScreen.subIndex < IgpAdsScreen.subVisible - 1) {
                            IgpAdsScreen.subIndex++;
                            if (IgpAdsScreen.subIndex - IgpAdsScreen.itemSubScroll >= IgpAdsScreen.itemSubMaxVisible)
                                IgpAdsScreen.itemSubScroll++;
                        }
                        break;
                    default:
                        break;
                }
                break;

            // アイテム切り替え時の再ロード
            case 2:
                // Releases the previous item's images and reopens the index in streaming mode,
                // because keepInMemory is false. It then loads step 5 + curItem and drops the
                // index again.
                releaseAssets(false);
                loadIndex("/dataIGP", false);
                loadStep(IgpAdsScreen.tti = 5 + IgpAdsScreen.curItem);
                clearCache();
                // The button box is recomputed because the new item may use a different button
                // text.
                layoutBox();
                IgpAdsScreen.state = 1;
                break;

            // 終了
            case 3:
                releaseAssets(true);
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Sets the display flags for items[selItem]. With state 1 the button box is laid out here;
     * with state 2 that waits until the reload in handleKey finishes.
     */
    private static void enterState(int state) {
        IgpAdsScreen.state = state;
        IgpAdsScreen.curItem = IgpAdsScreen.items[IgpAdsScreen.selItem];
        IgpAdsScreen.bSelection = 0;
        IgpAdsScreen.itemTitleText = IgpAdsScreen.curItem;
        IgpAdsScreen.subIndex = 0;
        IgpAdsScreen.subVisible = 0;
        IgpAdsScreen.itemSubScroll = 0;
        IgpAdsScreen.bShowSub = false;
        // The button is shown only for a non-empty URL other than "DEL".
        IgpAdsScreen.bShow = IgpAdsScreen.itemUrls[IgpAdsScreen.curItem] != null
                && IgpAdsScreen.itemUrls[IgpAdsScreen.curItem].length() > 0
                && IgpAdsScreen.itemUrls[IgpAdsScreen.curItem].compareTo(VAL_DELETED) != 0;
        IgpAdsScreen.bColor = RED;

        // Items 4 and 5 show a sub-list; the fire key then takes the URL at subIndex from that
        // list.
        if (IgpAdsScreen.curItem == 4) {
            IgpAdsScreen.subItem = 0;
            IgpAdsScreen.bShowSub = true;
        }
        if (IgpAdsScreen.curItem == 5) {
            IgpAdsScreen.subItem = 1;
            IgpAdsScreen.bShowSub = true;
        }

        // オペレータ項目は常にボタンを表示
        if (IgpAdsScreen.curItem == 6) {
            IgpAdsScreen.bShow = true;
        }

        if (IgpAdsScreen.bShowSub) {
            IgpAdsScreen.subVisible = IgpAdsScreen.subItemCount[IgpAdsScreen.subItem];
        }

        // Bit 0 draws the right soft key (icons_i[5]) and bit 1 the left one (icons_i[4]); see
        // drawSoftKeys.
        if (IgpAdsScreen.bShow || IgpAdsScreen.bShowSub) // 決定ソフトキーを描画します
            IgpAdsScreen.bSelection |= 0x01;

        // 戻るソフトキーは常に描画
        IgpAdsScreen.bSelection |= 0x02;

        // ボタンのテキスト ID
        IgpAdsScreen.buttonTextId = 7;
        // Promo items 0-2 use text id 8 on their button; all other items use 7.
        if (IgpAdsScreen.curItem < 3)
            IgpAdsScreen.buttonTextId = 8;

        if (state == 1)
            layoutBox();
    }

    /**
     * Measures the button text with drawText in layout mode, where nothing is drawn and Graphics
     * may be null. The box is then 4 px wider than the text. Example: text 50×10 gives a 54×10 box
     * at x 38 and y 119, or y 60 for items 0-2.
     */
    private static void layoutBox() {
        IgpAdsScreen.layout = true;
        drawStringById(IgpAdsScreen.buttonTextId, null, 0, 0, Graphics.HCENTER | Graphics.VCENTER);

        IgpAdsScreen.bRectW = IgpAdsScreen.ts_width + 4;
        IgpAdsScreen.bRectH = IgpAdsScreen.ts_height;
        IgpAdsScreen.bRectX = SCR_CX - IgpAdsScreen.bRectW / 2;
        IgpAdsScreen.bRectY = SCR_H - IgpAdsScreen.bRectH - 10 + 9;
        if (IgpAdsScreen.curItem < 3)
            IgpAdsScreen.bRectY = SCR_CY - IgpAdsScreen.bRectH / 2;
    }

    /**
     * Draws according to state: 0 the progress bar, 1 the item page, 2 a banner with text 21 while
     * switching. Nothing is drawn while inactive.
     */
    public static void paint(Graphics g) {
        g.setClip(0, 0, SCR_W, SCR_H);

        if (!IgpAdsScreen.active)
            return;

        switch (IgpAdsScreen.state) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, SCR_W, SCR_H);

                drawProgressBar(g, SCR_CX, 97, IgpAdsScreen.tti, IgpAdsScreen.TTIMAX);

                if (IgpAdsScreen.crtMsgTag != null && IgpAdsScreen.crtMsgTag.trim().equals(""))
                    return;
                break;
            case 1: {
                g.setClip(0, 0, SCR_W, SCR_H);

                // 背景グラデーションの色
                int topColor = 0x03141C;
                int bottomColor = 0x0088D7;
                if (IgpAdsScreen.curItem == 6 || IgpAdsScreen.curItem == 3) {
                    topColor = 0xFFB006;
                    bottomColor = 0xF4F201;
                }
                int white = 0xFFFFFF;

                int r1 = topColor >> 16;
                int g1 = topColor >> 8 & 0xff;
                int b1 = topColor & 0xff;
                int r2 = bottomColor >> 16;
                int g2 = bottomColor >> 8 & 0xff;
                int b2 = bottomColor & 0xff;
                int dr = r2 - r1;
                int dg = g2 - g1;
                int db = b2 - b1;
                int r = r1;
                int gr = g1;
                int bl = b1;
                // 上半分は上端の色から、下半分は下端の色から中央へ向けて変化させる
                for (int line = 0; line < SCR_H; line++) {
                    int t;
                    if (line < SCR_CY) {
                        t = line;
                    } else if (line == SCR_CY) {
                        r = r2;
                        gr = g2;
                        bl = b2;
                        t = 0;
                    } else {
                        t = SCR_CY - line;
                    }
                    g.setColor(r + dr * t / SCR_CY, gr + dg * t / SCR_CY, bl + db * t / SCR_CY);
                    g.drawLine(0, line, SCR_W, line);
                }

                drawSoftKeys(g);

                int iconY = 5;
                int textY = 26;
                int textAnchor = Graphics.TOP | Graphics.HCENTER;
                // Taken before drawing so an item without a loaded icon simply draws no icon.
                boolean hasIcon = IgpAdsScreen.items_i[IgpAdsScreen.curItem] != null;
                // For promo items the title sits below the centre by half the icon height;
                // example: a 40 px icon gives textY 65 + 21 - 2 = 84. Items without a sub-list
                // centre their title on the screen.
                if (IgpAdsScreen.curItem < 3) {
                    iconY = 2;
                    textY = SCR_CY + (2 + IgpAdsScreen.items_i[IgpAdsScreen.curItem].getHeight()) / 2 - 2;
                    textAnchor = Graphics.HCENTER | Graphics.VCENTER;
                } else if (!IgpAdsScreen.bShowSub) {
                    textAnchor = Graphics.HCENTER | Graphics.VCENTER;
                    textY = SCR_CY;
                }

                if (IgpAdsScreen.curItem == 3) {
                    if (IgpAdsScreen.promoText != null && IgpAdsScreen.promoText.length() > 0) {
                        // With promo text the picture moves up to y 64 and the text is centred at
                        // y 106.
                        textY = 64;
                        drawText(IgpAdsScreen.promoText, g, SCR_CX, 106, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    g.drawImage(IgpAdsScreen.image, SCR_CX, textY, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (IgpAdsScreen.curItem == 6) {
                    g.drawImage(IgpAdsScreen.banner, SCR_CX, textY, Graphics.HCENTER | Graphics.VCENTER);
                    // curFont 1 makes the next drawText call, the title below, use the red font;
                    // drawText resets it to 0 afterwards.
                    IgpAdsScreen.curFont = 1;
                }

                // サブアイテムのリスト
                if (IgpAdsScreen.bShowSub) {
                    // Example: charHeight 10 and a first image 16 high give rowH 23. listTop is 36
                    // and avail is 94; 94 / 23 = 4 is less than 5 entries, so 3 rows show. listY
                    // is 36 + (94 - 69) / 2 = 48, and the arrows sit at y 42 and 123.
                    int rowH = Math.max(2 * IgpAdsScreen.charHeight,
                            IgpAdsScreen.subImgs_i[IgpAdsScreen.subItem][IgpAdsScreen.subItemIdx[IgpAdsScreen.subItem][0]]
                                    .getHeight());
                    // Makes the next drawStringById only measure the title, so ts_height gives the
                    // list's top edge.
                    IgpAdsScreen.layout = true;
                    drawStringById(IgpAdsScreen.itemTitleText, null, 0, 0, 0);
                    int listTop = textY + IgpAdsScreen.ts_height;
                    rowH += 3;
                    int avail = SCR_H - listTop;
                    IgpAdsScreen.itemSubMaxVisible = IgpAdsScreen.subVisible;
                    if (avail / rowH < IgpAdsScreen.subVisible)
                        IgpAdsScreen.itemSubMaxVisible = (avail - 12) / rowH;
                    int listY = listTop + (avail - IgpAdsScreen.itemSubMaxVisible * rowH) / 2;
                    if (IgpAdsScreen.itemSubMaxVisible < IgpAdsScreen.subVisible) {
                        if (IgpAdsScreen.subIndex > 0)
                            drawArrow(g, SCR_CX, listY - 6, 8, 0x00FFFF, true, false);
                        if (IgpAdsScreen.subIndex < IgpAdsScreen.subVisible - 1)
                            drawArrow(g, SCR_CX, listY + IgpAdsScreen.itemSubMaxVisible * rowH + 6, 8, 0x00FFFF, true,
                                    true);
                    }
                    int y = listY + rowH / 2;
                    for (int k = IgpAdsScreen.itemSubScroll; k < IgpAdsScreen.itemSubScroll
                            + IgpAdsScreen.itemSubMaxVisible; k++) {
                        // Maps each visible compact position to its key slot, which indexes both
                        // the image and the text id.
                        int idx = IgpAdsScreen.subItemIdx[IgpAdsScreen.subItem][k];
                        g.drawImage(IgpAdsScreen.subImgs_i[IgpAdsScreen.subItem][idx], 17, y,
                                Graphics.VCENTER | Graphics.LEFT);
                        // The slot 4 entry, the operator category, is drawn in font 1.
                        if (idx == IgpAdsScreen.subItems[IgpAdsScreen.subItem].length - 1)
                            IgpAdsScreen.curFont = 1;
                        drawStringById(IgpAdsScreen.subItems[IgpAdsScreen.subItem][idx], g,
                                17 + IgpAdsScreen.subImgs_i[IgpAdsScreen.subItem][idx].getWidth() + 1, y,
                                Graphics.VCENTER | Graphics.LEFT);
                        y += rowH;
                    }
                    // The frame marks the cursor row relative to the first visible row.
                    int sel = IgpAdsScreen.subIndex - IgpAdsScreen.itemSubScroll;
                    g.setColor(white);
                    g.drawRect(15, listY + rowH * sel, 100, rowH);
                    // Makes the title drawn after the list use font 1.
                    IgpAdsScreen.curFont = 1;
                }

                if (hasIcon)
                    g.drawImage(IgpAdsScreen.items_i[IgpAdsScreen.curItem], SCR_CX, iconY,
                            Graphics.TOP | Graphics.HCENTER);
                drawStringById(IgpAdsScreen.itemTitleText, g, SCR_CX, textY, textAnchor);

                // ボタンを点滅表示
                if (System.currentTimeMillis() % 1000L > 500L)
                    drawHighlight(g);

                // 左右の矢印
                if (IgpAdsScreen.itemCount > 1) {
                    // (time / 150) % 4 steps through 0, 1, 2, 3, so |k - 2| - 1 gives 1, 0, -1, 0.
                    // The arrows bob by one pixel every 150 ms.
                    int offset = Math.abs(Math.abs((int) System.currentTimeMillis()) / 150 % 4 - 2) - 1;
                    int leftFrame = 1;
                    int rightFrame = 3;
                    // After a left or right press the pressed frame shows. arrowTmr counts paints
                    // and after five increments both arrows return to normal.
                    if (IgpAdsScreen.bLeft) {
                        leftFrame = 0;
                        IgpAdsScreen.arrowTmr++;
                    }
                    g.drawImage(IgpAdsScreen.icons_i[leftFrame], offset + 2, SCR_CY, Graphics.VCENTER | Graphics.LEFT);
                    if (IgpAdsScreen.bRight) {
                        rightFrame = 2;
                        IgpAdsScreen.arrowTmr++;
                    }
                    g.drawImage(IgpAdsScreen.icons_i[rightFrame], 128 - offset, SCR_CY,
                            Graphics.VCENTER | Graphics.RIGHT);
                    if (IgpAdsScreen.arrowTmr > 4) {
                        IgpAdsScreen.bLeft = false;
                        IgpAdsScreen.bRight = false;
                        IgpAdsScreen.arrowTmr = 0;
                        return;
                    }
                }
                break;
            }

            // アイテム切り替え中
            case 2:
                // Shown during state 2 until the next handleKey call finishes the reload.
                g.setColor(0x0000FF);
                g.fillRect(0, 55, SCR_W, 20);
                drawStringById(21, g, SCR_CX, SCR_CY, Graphics.VCENTER | Graphics.HCENTER);
                break;

            default:
                break;
        }
    }

    /**
     * Draws a white triangle 6 px wide with a smaller coloured one inside, centred on column 65.
     * Its apex is at y; the base is 3 px below for down false (pointing up) and 3 px above for
     * down true (pointing down).
     */
    private static void drawArrow(Graphics g, int x, int y, int size, int color, boolean vertical, boolean down) {
        int dir = down ? -1 : 1;
        g.setColor(0xFFFFFF);
        g.fillTriangle(65, y, 62, y + dir * 3, 68, y + dir * 3);
        g.setColor(color);
        g.fillTriangle(65, y + dir, 64, y + dir * 3 - dir, 66, y + dir * 3 - dir);
    }

    /**
     * Fills the button box in bColor from 2 px above bRectY, then draws the button text centred in
     * font 1.
     */
    private static void drawHighlight(Graphics g) {
        if (bShow) {
            // ボタンの背景
            g.setColor(IgpAdsScreen.bColor);
            g.fillRect(IgpAdsScreen.bRectX, IgpAdsScreen.bRectY - 2, IgpAdsScreen.bRectW, IgpAdsScreen.bRectH + 2);

            IgpAdsScreen.curFont = 1;
            drawStringById(IgpAdsScreen.buttonTextId, g, SCR_CX, IgpAdsScreen.bRectY + (IgpAdsScreen.bRectH >> 1),
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Soft key icons are anchored to the bottom corners; the bits come from bSelection.
     */
    private static void drawSoftKeys(Graphics g) {
        if ((IgpAdsScreen.bSelection & 2) != 0)
            g.drawImage(IgpAdsScreen.icons_i[4], 2, 128, Graphics.BOTTOM | Graphics.LEFT);
        if ((IgpAdsScreen.bSelection & 1) != 0)
            g.drawImage(IgpAdsScreen.icons_i[5], 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Set by the fire key on either screen to the chosen URL; nothing in this class clears it.
     */
    static String pendingUrl;

    /**
     * Set by init; while false, handleKey returns true and paint returns without drawing.
     */
    static boolean active;

    // GLive の URL が有効な場合 true
    public static boolean gliveAvailable;

    /**
     * 0 loading, 1 showing, 2 reloading another item, 3 exiting. Both screens use this field.
     */
    private static int state;

    /**
     * curItem is the item id on screen; selItem is its position in items.
     */
    private static int curItem;
    private static int selItem;
    /**
     * Number of ids stored in items; also the range for selItem.
     */
    private static int itemCount;
    private static int[] items;
    /**
     * Indexed by item id, not by position in items.
     */
    private static String[] itemUrls;

    // ロードステップと総ステップ数
    private static int tti, TTIMAX;
    /**
     * Index of the first sub-list row on screen.
     */
    private static int itemSubScroll;
    /**
     * Cursor position within the compacted sub-list arrays.
     */
    private static int subIndex;
    private static boolean bLeft, bRight;
    /**
     * Equals the item id, so text ids 0-6 are the item titles.
     */
    private static int itemTitleText;
    private static String crtMsgTag;
    private static boolean bShow;
    private static boolean bShowSub;
    /**
     * Soft key bits; see enterState.
     */
    private static byte bSelection;
    /**
     * Number of valid entries in the shown sub-list; 0 when no sub-list is shown.
     */
    private static int subVisible;

    // サブアイテムリストの表示行数
    private static int itemSubMaxVisible;

    /**
     * The button box below is computed by layoutBox and filled by drawHighlight.
     */
    private static int buttonTextId;
    private static int bRectW;
    private static int bRectH;
    private static int bRectX;
    private static int bRectY;
    private static int bColor;

    // サブアイテムの URL
    private static String[][] subItemUrls;

    // サブアイテムのテキスト ID
    private static int[][] subItems;

    // 有効なサブアイテムのインデックス
    private static int[][] subItemIdx;
    /**
     * Valid entries per sub-list, indexed 0 or 1.
     */
    private static int[] subItemCount;
    /**
     * Which sub-list is shown: 0 for item 4, 1 for item 5.
     */
    private static int subItem;

    // 矢印・ソフトキーなどのアイコン
    private static Image[] icons_i;

    // カテゴリーアイコン
    private static Image[] items_i;

    /**
     * Images indexed by sub-list, then by key slot.
     */
    private static Image[][] subImgs_i;
    /**
     * Decoded strings indexed by text id; entries that failed to decode stay null.
     */
    private static String[] texts;
    /**
     * End offsets of each string in the decoded byte block.
     */
    private static short[] texts_end;

    // スキップするテキストセクション数
    private static int textSectionsToSkip;

    // プロモーション画像とオペレータバナー
    private static Image image, banner;
    private static String promoText;

    /**
     * Draw progress line.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int level, int maxLevel) {
        // The level is clamped to maxLevel. Example: level 3 of 6 fills 3 * 93 / 6 + 1 = 47 px of
        // the 94 px reached at the end.
        if (level > maxLevel)
            level = maxLevel;
        g.setColor(0xFFFFFF);
        g.drawRect(16, 65, 97, 6);
        int wid = level * 93 / maxLevel + 1;
        g.setColor(RED);
        g.fillRect(18, 67, wid, 3);
    }

    // データ読み取り位置
    private static int dp;

    /*****************************************************************************/
    /***************************** Data Management *******************************/
    /*****************************************************************************/

    private static Image[] fonts_i;

    // 文字ごとの x, y, 幅, 高さ
    private static byte[][] fontMap;
    /**
     * Line height, taken from the height of the space glyph.
     */
    private static int charHeight;

    // プロモデータのインデックスファイルとエントリメタデータキャッシュ
    private static String resFile;
    /**
     * Number of offsets in the index; the last offset is an end marker, so there is one fewer
     * entry.
     */
    private static int entryCount;
    private static int[] entryOffsets;
    /**
     * Cached entry bytes, set only when loadIndex is called with keepInMemory.
     */
    private static byte[][] romModules;

    /**
     * Reads the index header: a little-endian ushort offset count, then that many little-endian
     * 4-byte offsets relative to the end of the header. Clears any previous cache first. Returns
     * false if the resource cannot be read.
     */
    private static boolean loadIndex(String path, boolean keepInMemory) {
        // 既存のインデックスを解放
        clearCache();

        resFile = path;
        try {
            System.gc();
            InputStream is = "a".getClass().getResourceAsStream(path);

            // 総エントリ数
            System.gc();
            entryCount = is.read() & 0xff;
            entryCount += (is.read() & 0xff) << 8;

            // オフセットエントリ
            entryOffsets = new int[entryCount];
            for (int c = 0; c < entryCount; c++) {
                entryOffsets[c] = is.read() & 0xff;
                entryOffsets[c] += (is.read() & 0xff) << 8;
                entryOffsets[c] += (is.read() & 0xff) << 16;
                entryOffsets[c] += (is.read() & 0xff) << 24;
            }

            if (keepInMemory) {
                romModules = new byte[entryCount][];
                // The last offset only marks the end, so entries run up to entryCount - 2. They
                // are read back to back from the stream, which matches readEntry's positions only
                // when the first offset is 0.
                for (int c = 0; c < entryCount - 1; c++) {
                    int l = entryOffsets[c + 1] - entryOffsets[c];
                    if (l > 0) {
                        romModules[c] = new byte[l];
                        new DataInputStream(is).readFully(romModules[c]);
                    }
                }
            }
            is.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void clearCache() {
        resFile = null;
        entryOffsets = null;
        romModules = null;
        entryCount = 0;
        System.gc();
    }

    /**
     * Returns the bytes of one entry, from romModules when cached or otherwise by reopening
     * resFile and skipping the header. Example: with 10 offsets the header is 42 bytes, so entry 3
     * starts at 42 + entryOffsets[3]. Returns null for an index out of range or an empty entry.
     */
    private static byte[] readEntry(int index, boolean unused) {
        if (index < 0 || index >= entryCount - 1)
            return null;
        int size = entryOffsets[index + 1] - entryOffsets[index];
        if (size == 0)
            return null;

        // メモリキャッシュが有効な場合、メモリから読み取る
        if (romModules != null)
            return romModules[index];

        // なければストリームから読み込む
        DataInputStream is = null;
        byte[] data = null;
        try {
            is = new DataInputStream("a".getClass().getResourceAsStream(resFile));

            // ヘッダを飛ばしてエントリ位置まで移動
            is.skipBytes(2 + 4 * entryCount + entryOffsets[index]);
            data = new byte[size];
            is.readFully(data);

            is.close();
        } catch (Exception e) {
        }
        System.gc();
        return data;
    }

    /**
     * Little-endian: bytes 34 12 give 0x1234. Advances dp by 2.
     */
    private static int readUShort(byte[] b) {
        return (b[dp++] & 0xff) + ((b[dp++] & 0xff) << 8);
    }

    private static byte readByte(byte[] b) {
        return b[dp++];
    }

    /**
     * Reads a length-prefixed PNG at dp and moves dp past it.
     */
    private static Image readImage(byte[] b) {
        int len = readUShort(b);
        Image i = Image.createImage(b, dp, len);
        dp += len;
        return i;
    }

    /**
     * Returns the first position in [start, max - 5] where the four bytes equal the four chars of
     * name, or -1. In a PNG this is the chunk type; its length is in the 4 bytes before it and its
     * data follows.
     */
    private static int findChunk(byte[] b, int start, int max, String name) {
        for (int i = start; i < max - 4; i++) {
            if ((b[i] & 0xff) == name.charAt(0) && (b[i + 1] & 0xff) == name.charAt(1)
                    && (b[i + 2] & 0xff) == name.charAt(2) && (b[i + 3] & 0xff) == name.charAt(3))
                return i;
        }
        return -1;
    }

    /**
     * Create a new image by modifying the colour.
     * 
     * @param b      buffer containing the image data
     * @param end    data range end
     * @param C_FROM the color to change that must be replaced
     * @param C_TO   new color value
     * @return new image using the new color scheme
     */
    private static Image createRecoloredImage(byte[] b, int start, int end, int C_FROM, int C_TO) {
        // Both positions point at the chunk type tags; the code needs PLTE and tRNS together.
        int pal = findChunk(b, 2, end, "PLTE");
        int alpha = findChunk(b, 2, end, "tRNS");
        Image res = null;

        // PLTE と tRNS の両方がある場合のみ処理
        if (pal > 0 && alpha > 0) {
            // Big-endian chunk length. The palette holds l / 3 RGB entries, and tRNS has one alpha
            // byte per entry at alpha + 4 + c.
            int l = (b[pal - 4] << 24 & 0xff000000) + (b[pal - 3] << 16 & 0xff0000) + (b[pal - 2] << 8 & 0xff00)
                    + (b[pal - 1] & 0xff);
            // 置換対象の色をパレットから探して上書きする
            for (int c = 0; c < l / 3; c++)
                if (b[alpha + 4 + c] != 0x00
                        && (b[pal + 4 + c * 3] & 0xff) == (C_FROM >> 16 & 0xff)
                        && (b[pal + 4 + c * 3 + 1] & 0xff) == (C_FROM >> 8 & 0xff)
                        && (b[pal + 4 + c * 3 + 2] & 0xff) == (C_FROM & 0xff)) {
                    // Only the first palette entry that equals C_FROM and is not fully transparent
                    // changes; the original value is kept to restore b afterwards.
                    int v = readInt(b, pal + 4 + c * 3, 3);
                    writeInt(b, pal + 4 + c * 3, 3, C_TO);

                    // PLTE チャンクの CRC を再計算
                    byte[] data = new byte[l + 4];
                    // The PNG chunk CRC covers the type tag and the data, hence l + 4 bytes
                    // starting at the tag.
                    System.arraycopy(b, pal, data, 0, l + 4);
                    final long[] crcTable = new long[256];
                    // Builds the standard CRC-32 table with the reflected polynomial 0xEDB88320,
                    // which PNG uses.
                    for (int n = 0; n < 256; n++) {
                        long x = n;
                        for (int m = 0; m < 8; m++)
                            if ((x & 1) == 1)
                                x = (0xEDB88320L ^ (x >> 1));
                            else
                                x >>= 1;
                        crcTable[n] = x;
                    }
                    long crc = 0xFFFFFFFFL;
                    for (int n = 0; n < data.length; n++)
                        crc = crcTable[(int) (crc ^ data[n]) & 0xff] ^ (crc >> 8);

                    crc = crc ^ 0xFFFFFFFFL;

                    // CRC を書き込む
                    int off = pal + 4 + l;
                    // The CRC follows the chunk data; the old value is kept for the restore below.
                    int old = readInt(b, off, 4);
                    writeInt(b, off, 4, (int) crc);

                    System.gc();

                    // 画像を生成
                    res = Image.createImage(b, 2, end);

                    // 元の色と CRC に戻す
                    writeInt(b, pal + 4 + c * 3, 3, v);
                    writeInt(b, off, 4, old);

                    break;
                }
        }
        return res;
    }

    /**
     * Writes the low length bytes of val, most significant first. Example: length 3 and 0x00598B
     * store 00 59 8B. The shift binds tighter than &, so each step masks one byte.
     */
    private static void writeInt(byte[] b, int pos, int length, int val)
    {
        for(int i = length-1; i>=0; i--) // ビッグエンディアン
              b[pos+length-1-i] = (byte)((val & 0xff << (i*8)) >> (i*8));
    }
    /**
     * The inverse of writeInt. Example: bytes FF 33 00 with length 3 give 0xFF3300. Masking after
     * the shift removes the sign extension of each byte.
     */
    private static int readInt(byte[] b, int pos, int length) {
        int ret = 0;
        for (int i = length - 1; i >= 0; i--) // ビッグエンディアン
            ret += (b[pos + length - 1 - i] << (i * 8)) & (0xff << (i * 8));
        return ret;
    }

    // 矢印アニメーションのフレーム数
    private static int arrowTmr;

    // --------------------------------------------------
    // テキストの描画
    // --------------------------------------------------
    private static void drawStringById(int strId, Graphics g, int x, int y, int anchor) {
        // texts[strId] must be loaded and non-null.
        drawText(texts[strId], g, x, y, anchor);
    }

    /**
     * First pass computes each row's width, ts_width and ts_height. When layout is set it returns
     * before drawing, so g may be null. Example: glyphs 5 and 6 wide with FONT_SPACING -1 give (5
     * - 1) + (6 - 1) = 9, and removing the last spacing gives 10.
     */
    private static void drawText(String str, Graphics g, int x, int y, int anchor) {
        // 各行の幅を計算
        width[0] = 0;
        ts_width = 0;
        int row = 0;

        char[] data = str.toCharArray();
        int len = str.length();
        char ch;

        for (int c = 0; c < len; c++) {
            ch = data[c];
            // At most ten rows are tracked, matching the ten-slot width array from openScreen or
            // openGliveScreen.
            if (ch == '\n' && row < 9) {
                width[row] -= FONT_SPACING;
                if (width[row] > ts_width)
                    ts_width = width[row];
                width[++row] = 0;
            } else if (ch != '\0' && ch != '\1') {
                // Font switch codes 0 and 1 add no width.
                width[row] += fontMap[ch][2] + FONT_SPACING;
            }
        }
        width[row] -= FONT_SPACING;
        if (width[row] > ts_width)
            ts_width = width[row];
        // Example: two rows with charHeight 10 and LINE_SPACING -1 give 2 * 10 - 1 = 19.
        ts_height = (row + 1) * charHeight + row * LINE_SPACING;

        if (IgpAdsScreen.layout) {
            IgpAdsScreen.layout = false;
            return;
        }

        int py = y + LINE_SPACING * row / 2;
        int rowIdx = 0;

        if ((anchor & Graphics.BOTTOM) != 0)
            py -= ts_height;
        else if ((anchor & Graphics.VCENTER) != 0)
            py -= (ts_height >> 1);

        int px = x;
        boolean first = true;

        for (int i = 0; i < len; i++) {
            ch = data[i];

            // Each row starts at x, shifted left by its full width for RIGHT or by half of it for
            // HCENTER.
            if (first) {
                px = x;
                if ((anchor & Graphics.RIGHT) != 0)
                    px -= width[rowIdx];
                else if ((anchor & Graphics.HCENTER) != 0)
                    px -= (width[rowIdx] >> 1);

                first = false;
            }

            // A line break moves down one line height plus LINE_SPACING and recomputes the row's
            // start x.
            if (ch == '\n' && rowIdx < 9) {
                py += charHeight + LINE_SPACING;
                rowIdx++;
                first = true;
            } else if (ch == '\000') {
                // 次の文字でフォントを切り替える
                if (i < len - 1)
                    curFont = data[++i];
            } else {
                // Clips to the glyph cell and copies that region from the current font atlas. A
                // char code of 0 followed by a char switches fonts, so "\0\1" selects font 1 for
                // the rest of the call.
                g.setClip(px, py, fontMap[ch][2] & 0xff, fontMap[ch][3] & 0xff);
                g.drawRegion(fonts_i[curFont], fontMap[ch][0] & 0xff, fontMap[ch][1] & 0xff,
                        fontMap[ch][2] & 0xff, fontMap[ch][3] & 0xff, Sprite.TRANS_NONE, px, py,
                        Graphics.TOP | Graphics.LEFT);
                px += (fontMap[ch][2] & 0xff) + FONT_SPACING;
            }
        }

        // クリップとフォントを復元する
        g.setClip(0, 0, SCR_W, SCR_H);
        // Resetting here means a font choice made before a call lasts for that one call only.
        curFont = 0;
    }

    // --------------------------------------------------
    // GLive 画面
    // --------------------------------------------------
    private static void checkGliveUrl() {
        try {
            if ((gliveUrl = midlet.getAppProperty("URL-GLIVE").trim()).startsWith("http://")
                    || gliveUrl.startsWith("https://")) {
                gliveAvailable = true;
                return;
            }
            gliveAvailable = false;
        } catch (Exception e) {
            gliveAvailable = false;
        }
    }

    /**
     * Resets shared state for the single-link screen. crtMsgTag is null here, so paintGlive's
     * empty-tag check never returns early.
     */
    public static void openGliveScreen(String msgTag, int id) {
        IgpAdsScreen.textSectionsToSkip = 0;
        IgpAdsScreen.crtMsgTag = null;
        IgpAdsScreen.tti = -1;
        IgpAdsScreen.state = 0;
        IgpAdsScreen.curFont = 0;
        IgpAdsScreen.width = new int[10];
        IgpAdsScreen.gliveTtiMax = 6;
    }

    /**
     * Drops every asset that handleGliveKey loads, including the header image, then runs the
     * collector.
     */
    private static void releaseGliveAssets(boolean dumpAll) {
        IgpAdsScreen.gliveHeader = null;
        int i = 0;
        IgpAdsScreen.fontMap = null;
        IgpAdsScreen.fonts_i = null;
        for (i = 0; i < 8; i++)
            IgpAdsScreen.icons_i[i] = null;
        IgpAdsScreen.icons_i = null;
        IgpAdsScreen.items_i = null;
        IgpAdsScreen.image = null;
        IgpAdsScreen.banner = null;
        IgpAdsScreen.texts_end = null;
        IgpAdsScreen.texts = null;
        IgpAdsScreen.width = null;
        IgpAdsScreen.crtMsgTag = null;
        System.gc();
    }

    /**
     * Must be called repeatedly, like handleKey. Calls one to seven load steps 0 to 6 (step 6
     * loads nothing), and the eighth call enters state 1 with the button on. Returns true when the
     * screen is unavailable or on the call after NAV_EXIT.
     */
    public static boolean handleGliveKey(int key) {
        if (!IgpAdsScreen.gliveAvailable)
            return true;

        switch (IgpAdsScreen.state) {
            case 0: {
                if (IgpAdsScreen.tti++ >= IgpAdsScreen.gliveTtiMax) {
                    IgpAdsScreen.state = 1;
                    IgpAdsScreen.subIndex = 0;
                    IgpAdsScreen.subVisible = 0;
                    IgpAdsScreen.itemSubScroll = 0;
                    IgpAdsScreen.bShowSub = false;
                    IgpAdsScreen.bShow = true;
                    // OR adds both soft key bits to whatever bSelection already held.
                    IgpAdsScreen.bSelection |= 3;
                    IgpAdsScreen.buttonTextId = 24;
                    IgpAdsScreen.bColor = 0xFF6600;
                    break;
                }
                int step = IgpAdsScreen.tti;
                int i = 0;
                IgpAdsScreen.dp = 0;
                switch (step) {
                    case 0:
                        IgpAdsScreen.icons_i = new Image[8];
                        break;
                    case 1:
                        loadIndex("/dataIGP", true);
                        break;

                    // テキスト
                    case 2: {
                        byte[] b = readEntry(0, false);
                        int end;

                        for (i = 0; i < IgpAdsScreen.textSectionsToSkip; i++) {
                            end = readUShort(b);
                            IgpAdsScreen.dp += end;
                        }

                        readUShort(b);

                        end = readUShort(b);
                        IgpAdsScreen.texts = new String[end];
                        byte[] strBuff = new byte[end];
                        System.arraycopy(b, IgpAdsScreen.dp, strBuff, 0, end);
                        IgpAdsScreen.dp += end;

                        readUShort(b);

                        int stringCount = (b[IgpAdsScreen.dp++]) & 0xff | ((b[IgpAdsScreen.dp++] & 0xff) << 8);
                        IgpAdsScreen.texts_end = new short[stringCount];

                        for (i = 0; i < stringCount - 1; i++)
                            IgpAdsScreen.texts_end[i] = (short) (((b[IgpAdsScreen.dp++]) & 0xff)
                                    + ((b[IgpAdsScreen.dp++] & 0xff) << 8));
                        IgpAdsScreen.texts_end[stringCount - 1] = (short) end;

                        for (int set = 0; set < stringCount; set++) {
                            int begin = set == 0 ? 0 : IgpAdsScreen.texts_end[set - 1] & 0xffff;
                            int strLen = (IgpAdsScreen.texts_end[set] & 0xffff) - begin - 1;

                            if (strLen != 0) {
                                try {
                                    // UTF-8 でエンコードされた文字列を復号
                                    StringBuffer s = new StringBuffer(strLen / 2 + 2);
                                    for (int c = begin; c < begin + strLen;) {
                                        if ((strBuff[c] & 0x80) == 0x00)
                                            s.append((char) (strBuff[c++] & 0x00ff));
                                        else if ((strBuff[c] & 0xe0) == 0xc0) {
                                            if (c + 1 < begin + strLen && (strBuff[c + 1] & 0xc0) == 0x80)
                                                s.append((char) (((strBuff[c++] & 0x1f) << 6)
                                                        | (strBuff[c++] & 0x3f)));
                                            else
                                                throw new Exception();
                                        } else if ((strBuff[c] & 0xf0) == 0xe0) {
                                            if (c + 2 < begin + strLen && (strBuff[c + 1] & 0xc0) == 0x80
                                                    && (strBuff[c + 2] & 0xc0) == 0x80)
                                                s.append((char) (((strBuff[c++] & 0x0f) << 12)
                                                        | ((strBuff[c++] & 0x3f) << 6) | (strBuff[c++] & 0x3f)));
                                            else
                                                throw new Exception();
                                        } else
                                            throw new Exception();
                                    }

                                    // Kept in its original case, unlike the text step in loadStep.
                                    IgpAdsScreen.texts[set] = s.toString();
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                    }

                    // フォント
                    case 3: {
                        IgpAdsScreen.fonts_i = new Image[2];
                        byte[] b = readEntry(1, false);

                        int end = readUShort(b);
                        IgpAdsScreen.dp = 0;
                        IgpAdsScreen.fonts_i[0] = readImage(b);
                        IgpAdsScreen.fonts_i[1] = createRecoloredImage(b, 2, end, 0x000000, RED);

                        int n_chars = readUShort(b) / 6;
                        IgpAdsScreen.fontMap = new byte[readUShort(b) + 1][4];
                        for (i = 0; i < n_chars; i++) {
                            int charId = readUShort(b) & 0xffff;
                            IgpAdsScreen.fontMap[charId][0] = readByte(b);
                            IgpAdsScreen.fontMap[charId][1] = readByte(b);
                            IgpAdsScreen.fontMap[charId][2] = readByte(b);
                            IgpAdsScreen.fontMap[charId][3] = readByte(b);
                            if (charId == 32)
                                IgpAdsScreen.charHeight = IgpAdsScreen.fontMap[charId][3] & 0xff;
                        }
                        break;
                    }

                    // アイコンと GLive ヘッダー画像
                    case 4: {
                        byte[] b = readEntry(2, false);
                        // Entry 2 here is read as eight icons followed by a ninth image, the
                        // header.
                        for (i = 0; i <= 8; i++) {
                            if (i < 8)
                                IgpAdsScreen.icons_i[i] = readImage(b);
                            else
                                IgpAdsScreen.gliveHeader = readImage(b);
                        }
                        break;
                    }
                    case 5:
                        // All entries are decoded by now, so the index is dropped.
                        clearCache();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1:
                break;
            case 3:
                releaseGliveAssets(true);
                return true;
            default:
                return false;
        }

        // Runs after the state switch in states 0 and 1, so fire and exit are accepted even while
        // loading.
        switch (key) {
            case NAV_FIRE:
            case KEY_FIRE: {
                if (IgpAdsScreen.gliveUrl != null && IgpAdsScreen.gliveUrl.length() > 0)
                    IgpAdsScreen.pendingUrl = IgpAdsScreen.gliveUrl;
                break;
            }
            case NAV_EXIT:
                // The next call, in state 3, releases assets and returns true.
                IgpAdsScreen.state = 3;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws the progress bar while loading; in state 1 it draws the header, texts 22 and 23, and
     * the blinking button.
     */
    public static void paintGlive(Graphics g) {
        g.setClip(0, 0, SCR_W, SCR_H);

        if (!IgpAdsScreen.gliveAvailable)
            return;

        switch (IgpAdsScreen.state) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, SCR_W, SCR_H);

                drawProgressBar(g, SCR_CX, 97, IgpAdsScreen.tti, IgpAdsScreen.gliveTtiMax);

                if (IgpAdsScreen.crtMsgTag != null && IgpAdsScreen.crtMsgTag.trim().equals(""))
                    return;
                break;
            case 1: {
                g.setClip(0, 0, SCR_W, SCR_H);
                // Measures button text 24 and sets the box width every frame; bRectY is then
                // replaced below.
                layoutBox();
                int height = IgpAdsScreen.gliveHeader.getHeight();
                g.setColor(0x0099FF);
                g.fillRect(0, 0, SCR_W, SCR_H);
                g.drawImage(IgpAdsScreen.gliveHeader, SCR_CX, 0, Graphics.TOP | Graphics.HCENTER);

                int y = 2 + (height + 2);
                drawStringById(22, g, SCR_CX, y, Graphics.TOP | Graphics.HCENTER);
                y += IgpAdsScreen.ts_height - 1;
                drawStringById(23, g, SCR_CX, y, Graphics.TOP | Graphics.HCENTER);
                y += IgpAdsScreen.ts_height - 1;

                // ボタンを残りの領域の中央に置く
                int cy = y + (SCR_H - y) / 2;
                IgpAdsScreen.bRectY = cy - (IgpAdsScreen.bRectH >> 1);

                drawSoftKeys(g);
                if (System.currentTimeMillis() % 1000L > 500L)
                    drawHighlight(g);
                break;
            }
            default:
                break;
        }
    }

    // テキスト幅の計算のみ行う場合 true
    private static boolean layout;

    // 描画に使うフォント
    private static int curFont;

    // テキストの幅と高さ
    private static int ts_width, ts_height;

    // 各行の幅
    private static int[] width;

    // GLive ヘッダー画像
    private static Image gliveHeader;

    // GLive 画面のロードステップ数
    private static int gliveTtiMax;

    /**
     * Trimmed URL-GLIVE value, set by checkGliveUrl.
     */
    private static String gliveUrl;

    /*****************************************************************************/
    /********************************** Config ***********************************/
    /*****************************************************************************/

    // テキスト行間
    private static int LINE_SPACING = -1;

    // 文字間隔
    private static int FONT_SPACING = -1;

    // IGP テンプレートが無効な場合に使用されるサブアイテムの JAD キー
    private static String[] urlKeyPrefixes = { "URL-WN", "URL-BS", "URL" };

    // URL テンプレート
    private static String urlTemplate;

    // IGP テンプレートが有効な場合 true
    private static boolean urlTemplateAvailable = false;

    // JAD から読み取ったバージョン
    private static String igpVersion;

    /**
     * Valid URL-OPERATOR value or null. It is the base of the category URLs, which append
     * "&ctg=XXXX".
     */
    private static String operator;

    private static MIDlet midlet;

    /** URLにおけるプレースホルダー */
    private static final String URL_PLACEHOLDER = "XXXX";

    /** 削除を表す値 */
    private static final String VAL_DELETED = "DEL";

    /** ボタンの背景色。フォント 1 とプログレスバーにも使う */
    private static final int RED = 0xff0000;

    /**
     * Layout uses this fixed 130×130 size, with the centre at 65, 65.
     */
    private static final int SCR_W = 130;
    private static final int SCR_H = 130;
    private static final int SCR_CX = SCR_W / 2;
    private static final int SCR_CY = SCR_H / 2;

    // キーコード
    private static final int NAV_UP = 3;
    /**
     * Each direction has two codes and handleKey accepts both; exit has only NAV_EXIT.
     */
    private static final int KEY_UP = 21;
    private static final int NAV_LEFT = 5;
    private static final int KEY_LEFT = 23;
    private static final int NAV_FIRE = 6;
    private static final int KEY_FIRE = 25;
    private static final int NAV_RIGHT = 7;
    private static final int KEY_RIGHT = 24;
    private static final int NAV_DOWN = 9;
    private static final int KEY_DOWN = 32;
    private static final int NAV_EXIT = 26;
}
