package unnamed;

/**
 * 界面配色方案 (5 套)
 */
public final class Theme {
    public static final int paletteCount = 5;
    // a, aDark, aLight, bg, fg, sel, selFg, line, dim, special
    private static final int[][] PALETTES = {
        {0x2E7BD6, 0x1A4F9C, 0xA8CDF5, 0xFFFFFF, 0x000000, 0x3C8CE6, 0xFFFFFF, 0x8DB4E2, 0x707070, 0xD04000},
        {0x3A9E3A, 0x22662A, 0xB5E3A8, 0xFFFFFF, 0x000000, 0x4CB04C, 0xFFFFFF, 0x97C98F, 0x707070, 0xC03000},
        {0xE0609A, 0xA03060, 0xF7C2DA, 0xFFFFFF, 0x000000, 0xE874A8, 0xFFFFFF, 0xE8A6C4, 0x707070, 0x3050C0},
        {0xE8821E, 0xA85410, 0xF8D3A8, 0xFFFFFF, 0x000000, 0xF0932E, 0xFFFFFF, 0xE7B887, 0x707070, 0x2060C0},
        {0x303848, 0x181C24, 0x505A70, 0x101010, 0xC8C8C8, 0x3A4A66, 0xFFFFFF, 0x404040, 0x808080, 0xE09030}
    };

    public boolean night;
    public int topColor, bottomColor;
    public int clipBounds;
    public int accentColor, activeA, activeB, activeC, activeEdgeA, activeEdgeB, activeEdgeC, activeFieldBgColor,
    activeFieldBorderColor, activeFieldShadeColor, activeFieldTextColor, activeFillA, activeFillB, activeFrameA,
    activeFrameB, arrowA, arrowB, arrowBottom, arrowColor, arrowFill, arrowTop, background, backgroundColor,
    barTextColor, baseTextColor, bodyColor, borderColor, borderDark, borderLight, bottom, bottomFillColor,
    bottomGradientEnd, bottomGradientStart, bottomLineCenterColor, bottomLineColor, bottomLineEndColor,
    bottomLineStartColor, btnFocus, btnText, btnTextFocus, buttonText, checkMarkColor, checkboxBorderColor,
    checkboxOffBgColor, checkboxOffTextColor, checkboxOnBgColor, checkboxOnTextColor, checkboxShadeColor,
    darkEdge, dimText, disabledBorderDark, disabledBorderLight, dropArrowColor, dropGradientEnd,
    dropGradientStart, dropInnerColor, dropOuterColor, fieldBgColor, fieldBorderColor, fieldShadeColor,
    fieldTextColor, focusBottom, focusBox, focusColor, focusFrame, focusLine, focusTop, frameInnerColor,
    frameOuterColor, glowCenterColor, glowLeftColor, glowRightColor, gradientBottom, gradientTop, headerColor,
    headerFill, headerGradientEnd, headerGradientStart, headerHighlight, headerShadow, highlight, highlightColor,
    highlightTextColor, hintColor, idleColor, imageBgColor, imageBorderColor, inputBgA, inputBgB, inputBorder,
    inputInnerBottom, inputInnerTop, inputOuterBottom, inputOuterTop, inputTopA, inputTopB, itemColor, itemTextA,
    itemTextB, itemTextC, itemTextD, layoutBgColor, layoutLineColor, layoutLinkColor, layoutMarkColor,
    layoutTextColor, lightEdge, line, listBgColor, listBorderColor, listSelectedBgColor, listSelectedTextColor,
    listTextColor, marqueeBackground, marqueeBorder, marqueeFill, marqueeHighlight, marqueeText, menuBgColor,
    menuBorderColor, menuDividerColor, menuSelectedBgColor, menuSelectedTextColor, menuShadeColor, menuTextColor,
    middleLineCenterColor, middleLineEndColor, middleLineStartColor, modeBoxBorderColor, modeBoxFillColor,
    modeBoxTextColor, normalEdgeA, normalEdgeB, normalEdgeC, normalFillA, normalFillB, normalFrameA, normalFrameB,
    otherEdgeA, otherEdgeB, otherEdgeC, otherFillA, otherFillB, otherFrameA, otherFrameB, panelBorderColor,
    panelBottomColor, panelFillColor, panelOutlineColor, panelShadeColor, panelTopColor, recordBgA, recordFrame,
    recordLine, screenBackground, scrollThumbColor, scrollTrackColor, searchBottom, searchLineBottom,
    searchLineTop, searchText, searchTop, selectColor, selectedBgA, selectedBgB, selectedColor, selectedDimText,
    selectedGradientEnd, selectedGradientStart, selectedSpecialText, selectedText, selectedTextColor,
    selectionColor, sepA, sepB, sepC, separatorColor, separatorDark, separatorEnd, separatorLight, separatorStart,
    sliderBgColor, sliderEdgeColor, sliderGripColor, sliderThumbColor, specialText, statusBgColor,
    statusTextColor, tabBgColor, tabSelectedColor, tabTextColor, text, textColor, textHighlight, textNormal,
    thumbColor, thumbEdge, tipTextColor, titleColor, tooltipBackground, top, topBarColor, topBarEdge,
    topBarShadow, topColorA, topColorB, topFillColor, topGradientEnd, topGradientStart, topLine,
    topLineCenterColor, topLineColor, topLineEndColor, topLineStartColor, trackColor, valueColorOff, valueColorOn;

    public Theme() {
        select(0);
    }

    public final void select(int index) {
        int[] p = PALETTES[index % paletteCount];
        int a = p[0], aDark = p[1], aLight = p[2], bg = p[3], fg = p[4], sel = p[5], selFg = p[6], line = p[7], dim = p[8], special = p[9];
        night = index == 4;
        topColor = aLight;
        bottomColor = a;
        accentColor = special;
        activeA = aLight;
        activeB = sel;
        activeC = sel;
        activeEdgeA = sel;
        activeEdgeB = sel;
        activeEdgeC = sel;
        activeFieldBgColor = bg;
        activeFieldBorderColor = a;
        activeFieldShadeColor = aLight;
        activeFieldTextColor = fg;
        activeFillA = sel;
        activeFillB = sel;
        activeFrameA = sel;
        activeFrameB = sel;
        arrowA = a;
        arrowB = aDark;
        arrowBottom = aDark;
        arrowColor = aDark;
        arrowFill = a;
        arrowTop = aLight;
        background = bg;
        backgroundColor = bg;
        barTextColor = 0xFFFFFF;
        baseTextColor = fg;
        bodyColor = a;
        borderColor = aDark;
        borderDark = aDark;
        borderLight = aLight;
        bottom = a;
        bottomFillColor = a;
        bottomGradientEnd = a;
        bottomGradientStart = aLight;
        bottomLineCenterColor = line;
        bottomLineColor = aDark;
        bottomLineEndColor = line;
        bottomLineStartColor = line;
        btnFocus = sel;
        btnText = fg;
        btnTextFocus = selFg;
        buttonText = fg;
        checkMarkColor = a;
        checkboxBorderColor = aDark;
        checkboxOffBgColor = bg;
        checkboxOffTextColor = dim;
        checkboxOnBgColor = bg;
        checkboxOnTextColor = fg;
        checkboxShadeColor = line;
        darkEdge = aDark;
        dimText = dim;
        disabledBorderDark = dim;
        disabledBorderLight = line;
        dropArrowColor = aDark;
        dropGradientEnd = a;
        dropGradientStart = aLight;
        dropInnerColor = line;
        dropOuterColor = line;
        fieldBgColor = bg;
        fieldBorderColor = line;
        fieldShadeColor = line;
        fieldTextColor = fg;
        focusBottom = sel;
        focusBox = sel;
        focusColor = sel;
        focusFrame = sel;
        focusLine = sel;
        focusTop = aLight;
        frameInnerColor = 0xFFFFFF;
        frameOuterColor = line;
        glowCenterColor = 0xFFFFFF;
        glowLeftColor = aLight;
        glowRightColor = aLight;
        gradientBottom = a;
        gradientTop = aLight;
        headerColor = aDark;
        headerFill = a;
        headerGradientEnd = a;
        headerGradientStart = aLight;
        headerHighlight = aLight;
        headerShadow = aDark;
        highlight = sel;
        highlightColor = sel;
        highlightTextColor = selFg;
        hintColor = dim;
        idleColor = line;
        imageBgColor = bg;
        imageBorderColor = line;
        inputBgA = bg;
        inputBgB = bg;
        inputBorder = aDark;
        inputInnerBottom = a;
        inputInnerTop = aLight;
        inputOuterBottom = a;
        inputOuterTop = aLight;
        inputTopA = aLight;
        inputTopB = aLight;
        itemColor = fg;
        itemTextA = fg;
        itemTextB = dim;
        itemTextC = special;
        itemTextD = dim;
        layoutBgColor = bg;
        layoutLineColor = line;
        layoutLinkColor = special;
        layoutMarkColor = a;
        layoutTextColor = fg;
        lightEdge = 0xFFFFFF;
        line = line;
        listBgColor = bg;
        listBorderColor = aDark;
        listSelectedBgColor = sel;
        listSelectedTextColor = selFg;
        listTextColor = fg;
        marqueeBackground = bg;
        marqueeBorder = line;
        marqueeFill = aLight;
        marqueeHighlight = sel;
        marqueeText = fg;
        menuBgColor = bg;
        menuBorderColor = aDark;
        menuDividerColor = line;
        menuSelectedBgColor = sel;
        menuSelectedTextColor = selFg;
        menuShadeColor = line;
        menuTextColor = fg;
        middleLineCenterColor = line;
        middleLineEndColor = line;
        middleLineStartColor = line;
        modeBoxBorderColor = aDark;
        modeBoxFillColor = a;
        modeBoxTextColor = 0xFFFFFF;
        normalEdgeA = aDark;
        normalEdgeB = aDark;
        normalEdgeC = aDark;
        normalFillA = aLight;
        normalFillB = a;
        normalFrameA = aDark;
        normalFrameB = aDark;
        otherEdgeA = aDark;
        otherEdgeB = aDark;
        otherEdgeC = aDark;
        otherFillA = aLight;
        otherFillB = a;
        otherFrameA = aDark;
        otherFrameB = aDark;
        panelBorderColor = line;
        panelBottomColor = aLight;
        panelFillColor = bg;
        panelOutlineColor = line;
        panelShadeColor = line;
        panelTopColor = bg;
        recordBgA = aLight;
        recordFrame = line;
        recordLine = line;
        screenBackground = bg;
        scrollThumbColor = a;
        scrollTrackColor = line;
        searchBottom = a;
        searchLineBottom = line;
        searchLineTop = line;
        searchText = dim;
        searchTop = aLight;
        selectColor = sel;
        selectedBgA = sel;
        selectedBgB = sel;
        selectedColor = sel;
        selectedDimText = selFg;
        selectedGradientEnd = sel;
        selectedGradientStart = aLight;
        selectedSpecialText = selFg;
        selectedText = selFg;
        selectedTextColor = selFg;
        selectionColor = sel;
        sepA = line;
        sepB = bg;
        sepC = line;
        separatorColor = line;
        separatorDark = line;
        separatorEnd = bg;
        separatorLight = bg;
        separatorStart = line;
        sliderBgColor = bg;
        sliderEdgeColor = line;
        sliderGripColor = 0xFFFFFF;
        sliderThumbColor = a;
        specialText = special;
        statusBgColor = aLight;
        statusTextColor = fg;
        tabBgColor = aDark;
        tabSelectedColor = a;
        tabTextColor = 0xFFFFFF;
        text = fg;
        textColor = fg;
        textHighlight = selFg;
        textNormal = fg;
        thumbColor = a;
        thumbEdge = aDark;
        tipTextColor = dim;
        titleColor = 0xFFFFFF;
        tooltipBackground = 0xFFFFE0;
        top = aLight;
        topBarColor = a;
        topBarEdge = aDark;
        topBarShadow = aLight;
        topColorA = aLight;
        topColorB = a;
        topFillColor = a;
        topGradientEnd = a;
        topGradientStart = aLight;
        topLine = aDark;
        topLineCenterColor = line;
        topLineColor = aDark;
        topLineEndColor = line;
        topLineStartColor = line;
        trackColor = line;
        valueColorOff = dim;
        valueColorOn = a;
    }
}
