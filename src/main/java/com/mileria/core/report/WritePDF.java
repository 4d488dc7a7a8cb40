package com.mileria.core.report;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Base of the PDF reports (PDFBox 2.x). A report subclass opens the document with
 * initializeDocument, draws titles and tables from the top of the content area downwards, and
 * finishes with closeContent, printPageNumbers, saveDocument and (in finally) closeDocument.
 * Tables that run past the bottom margin continue on a new page: the page header
 * (renderTitleForPage) and the table header are drawn again there.
 */
public abstract class WritePDF {

	/**
	 * Only one page's content stream is open at a time. It is null after closeContent, and the
	 * drawing methods need it open.
	 */
	private PDDocument document;
	private PDPageContentStream content;
	private PDRectangle pageSize;
	private float marginTop, marginLeft, marginRight, marginBottom;
	private boolean drawBorder;
	private float borderWidth;
	private float currentXPos, currentYPos;
	/**
	 * Changed only through setUseContext; initializeDocument reads it while loading images.
	 */
	private boolean useContext = true;
	private ArrayList<PDImageXObject> images = new ArrayList<PDImageXObject>();

	public WritePDF() {
	}

	/** Page header hook, drawn by the report on the first page and by the base on each new table page. */
	public abstract void renderTitleForPage() throws Exception;

	/**
	 * true (the default): image paths are class-path resources of the web application; false:
	 * they are files relative to the working directory (Tomcat's configuration home when the
	 * program is started with cargo, the project root under the tests).
	 */
	public void setUseContext(boolean useContext) {
		this.useContext = useContext;
	}

	/**
	 * Opens a new document with its first page. Margins are top, left, right and bottom;
	 * drawBorder frames the content area of every page with a line of borderWidth.
	 */
	public void initializeDocument(float marginTop, float marginLeft, float marginRight, float marginBottom, boolean drawBorder, float borderWidth, ArrayList<String> imagePaths, PDRectangle pageSize) throws Exception {
		// Releases any previous document and its open stream, so a report object can be
		// initialised again.
		closeDocument();
		this.marginTop = marginTop;
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
		this.marginBottom = marginBottom;
		this.drawBorder = drawBorder;
		this.borderWidth = borderWidth;
		this.pageSize = pageSize;
		// Images belong to the document they were created in, so the list is rebuilt for every new
		// document.
		this.images = new ArrayList<PDImageXObject>();
		document = new PDDocument();
		if (imagePaths != null) {
			for (String path : imagePaths) {
				// The index of each image in the list is the position of its path in imagePaths,
				// which is what drawImage takes.
				images.add(PDImageXObject.createFromByteArray(document, readImage(path), path));
			}
		}
		// A document always starts with one page, with the cursor at the top of its content area.
		addPage();
	}

	private byte[] readImage(String path) throws Exception {
		if (useContext) {
			// The context class loader sees the web application's resources. The class's own
			// loader is used when the thread has none.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null)
				loader = WritePDF.class.getClassLoader();
			// The path is taken from the class-path root and is given without a leading slash. A
			// missing resource gives null here and is reported.
			try (InputStream in = loader.getResourceAsStream(path)) {
				if (in == null)
					throw new Exception("Image not found on the class path: " + path);
				return in.readAllBytes();
			}
		}
		// A relative path resolves against the working directory.
		File file = new File(path);
		if (!file.isFile())
			throw new Exception("Image not found: " + file.getAbsolutePath());
		return Files.readAllBytes(file.toPath());
	}

	private void addPage() throws Exception {
		PDPage page = new PDPage(pageSize);
		document.addPage(page);
		// A new page gets a fresh stream, so the previous stream must already be closed.
		content = new PDPageContentStream(document, page);
		currentXPos = getPageContentMinWidth();
		currentYPos = getPageContentMaxHeight();
		if (drawBorder) {
			content.setLineWidth(borderWidth);
			// The frame runs from the bottom margin up to the top of the content area. On an
			// 842-point page with margins of 30, its height is 842 - 30 - 30 = 782.
			content.addRect(marginLeft, marginBottom, getContentWidth(), getPageContentMaxHeight() - marginBottom);
			content.stroke();
			// Resets the width so that later table rules are 1 point and not borderWidth.
			content.setLineWidth(1f);
		}
	}

	/** Ends the current page and starts another of the same size, the cursor at its top. */
	public void createPageAndChangePos() throws Exception {
		// addPage replaces content, so the current stream is closed first or it would be left
		// unfinished.
		closeContent();
		addPage();
	}

	public void closeContent() throws Exception {
		if (content != null) {
			content.close();
			content = null;
		}
	}

	/** Stamps "Page n of m" (after the given text) centred in the bottom margin of every page. */
	public void printPageNumbers(String text) throws Exception {
		// The last page's stream must be finished before other streams are appended to its page.
		closeContent();
		PDFont font = PDType1Font.TIMES_ROMAN;
		float fontSize = 8f;
		int pages = document.getNumberOfPages();
		for (int i = 0; i < pages; i++) {
			PDPage page = document.getPage(i);
			String s = (text == null ? "" : text) + "Page " + (i + 1) + " of " + pages;
			// Widths are in glyph units per 1000 of the font size: 500 units at 8 points is 4
			// points.
			float w = font.getStringWidth(s) / 1000f * fontSize;
			// Appends a compressed stream. The last flag saves and restores the existing graphics
			// state, so line widths or text settings left by the report do not carry into the
			// numbers.
			try (PDPageContentStream cs = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
				cs.beginText();
				cs.setFont(font, fontSize);
				// The baseline sits 3 points below the middle of the bottom margin, but never
				// lower than 5 points. A margin of 30 gives 12; a margin of 10 gives 5.
				cs.newLineAtOffset((page.getMediaBox().getWidth() - w) / 2f, Math.max(marginBottom / 2f - 3f, 5f));
				cs.showText(s);
				cs.endText();
			}
		}
	}

	public void saveDocument(OutputStream stream) throws Exception {
		// The open page's stream has to be finished before the document is written.
		closeContent();
		document.save(stream);
	}

	/** Releases the document; safe when nothing was opened or an earlier step failed. */
	public void closeDocument() {
		// Errors are swallowed so this can run in a finally block after a failure without hiding
		// the first exception.
		try {
			if (content != null)
				content.close();
		} catch (Exception e) {
		}
		content = null;
		try {
			if (document != null)
				document.close();
		} catch (Exception e) {
		}
		document = null;
	}

	public PDDocument getDocument() {
		return document;
	}

	public PDPageContentStream getContent() {
		return content;
	}

	public float getCurrentXPos() {
		return currentXPos;
	}

	public float getCurrentYPos() {
		return currentYPos;
	}

	public void setCurrentYPos(float currentYPos) {
		this.currentYPos = currentYPos;
	}

	/** Moves the cursor down by the given amount. */
	public void changeYPosBy(float amount) {
		// PDF y grows upwards, so moving down subtracts.
		currentYPos -= amount;
	}

	public float getPageWidth() {
		return pageSize.getWidth();
	}

	public float getPageMarginLeft() {
		return marginLeft;
	}

	public float getPageMarginRight() {
		return marginRight;
	}

	public float getPageMarginBottom() {
		return marginBottom;
	}

	public float getContentWidth() {
		return getPageWidth() - marginLeft - marginRight;
	}

	public float getPageContentMinWidth() {
		return marginLeft;
	}

	public float getPageContentMaxHeight() {
		return pageSize.getHeight() - marginTop;
	}

	public float getPageContentMinHeight() {
		return marginBottom;
	}

	private static float lineHeight(PDFont font, float fontSize) {
		// The full bounding-box height, scaled like widths: 1000 units at 10 points is 10 points
		// per line.
		return font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000f * fontSize;
	}

	private static float ascent(PDFont font, float fontSize) {
		// Top of the box above the baseline. Top minus ascent gives the baseline that keeps glyphs
		// below a given top edge.
		return font.getFontDescriptor().getFontBoundingBox().getUpperRightY() / 1000f * fontSize;
	}

	/** The text with line breaks and tabs as spaces and characters the font cannot show as '?'. */
	private static String printable(PDFont font, String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// showText cannot draw control characters such as newline or tab. A space keeps the
			// gap between words.
			if (Character.isISOControl(ch)) {
				sb.append(' ');
				continue;
			}
			try {
				// encode throws for characters outside the font's encoding. Testing each one keeps
				// a single character from failing the whole report.
				font.encode(String.valueOf(ch));
				sb.append(ch);
			} catch (Exception e) {
				sb.append('?');
			}
		}
		return sb.toString();
	}

	private static float textWidth(PDFont font, String text, float fontSize) throws Exception {
		return font.getStringWidth(text) / 1000f * fontSize;
	}

	private void showText(PDFont font, float fontSize, float x, float baseline, String text) throws Exception {
		// Empty text writes no text object at all.
		if (text.length() == 0)
			return;
		content.beginText();
		content.setFont(font, fontSize);
		content.newLineAtOffset(x, baseline);
		content.showText(text);
		content.endText();
	}

	private static float margin(HashMap<String, String> column) {
		// A missing margin is 0; a value that is not a number throws NumberFormatException.
		return column.get("margin") == null ? 0f : Float.parseFloat(column.get("margin"));
	}

	/**
	 * "r" and "l" use the margin. Anything else, including null, centres the text and ignores the
	 * margin.
	 */
	private static float alignedX(String align, float left, float width, float margin, float textWidth) {
		if ("r".equals(align))
			return left + width - margin - textWidth;
		if ("l".equals(align))
			return left + margin;
		return left + (width - textWidth) / 2f;
	}

	/**
	 * Draws one line per map (keys title, size, width, align l/c/r, font "b" for bold) from y
	 * downwards, each aligned within [x, x+width], and leaves the cursor below the last line.
	 */
	public void createTitle(float x, float y, ArrayList<HashMap<String, String>> titles) throws Exception {
		float current = y;
		for (HashMap<String, String> t : titles) {
			PDFont font = "b".equals(t.get("font")) ? PDType1Font.TIMES_BOLD : PDType1Font.TIMES_ROMAN;
			float size = t.get("size") == null ? 10f : Float.parseFloat(t.get("size"));
			float width = t.get("width") == null ? getContentWidth() : Float.parseFloat(t.get("width"));
			String text = printable(font, t.get("title"));
			float tw = textWidth(font, text, size);
			showText(font, size, alignedX(t.get("align"), x, width, 0f, tw), current - ascent(font, size), text);
			current -= lineHeight(font, size);
		}
		// Leaves the cursor at the bottom of the last title line, where the next block starts.
		currentYPos = current;
	}

	public void drawLine(float xStart, float yStart, float xEnd, float yEnd) throws Exception {
		content.moveTo(xStart, yStart);
		content.lineTo(xEnd, yEnd);
		content.stroke();
	}

	/** Draws the image loaded at initializeDocument in that position, (x, y) its lower left corner. */
	public void drawImage(int index, float x, float y, float width, float height) throws Exception {
		// The index is the path's position in imagePaths; an index outside the list throws.
		content.drawImage(images.get(index), x, y, width, height);
	}

	public float createTableHeader(ArrayList<HashMap<String, String>> columns, float height, float width, float startXPos, float startYPos, int noOfLines) throws Exception {
		return createTableHeader(columns, height, width, startXPos, startYPos, noOfLines, true, 10f);
	}

	/**
	 * Draws the column captions in a band of the given height (caption on the first of
	 * noOfLines lines, caption1 on the second), ruled above and below, with the column lines when
	 * drawColumnLines. A header that would not fit starts a new page first. Returns the y below it.
	 */
	public float createTableHeader(ArrayList<HashMap<String, String>> columns, float height, float width, float startXPos, float startYPos, int noOfLines, boolean drawColumnLines, float fontSize) throws Exception {
		// The band may have moved to a new page, so the top it returns is used from here on.
		startYPos = drawBand(columns, height, width, startXPos, startYPos, drawColumnLines);
		PDFont font = PDType1Font.TIMES_BOLD;
		// A line count below 1 counts as 1. Float keeps the band division exact.
		float lines = noOfLines < 1 ? 1 : noOfLines;
		float band = height / lines;
		// Centres one text line within its band. With a height of 30 and 2 lines, each band is 15
		// high.
		float offset = (band - lineHeight(font, fontSize)) / 2f + ascent(font, fontSize);
		float currentX = startXPos;
		for (HashMap<String, String> column : columns) {
			float w = Float.parseFloat(column.get("width"));
			String[] captions = { column.get("caption"), column.get("caption1") };
			// Only caption and caption1 exist, and captions beyond noOfLines are not drawn. A
			// missing caption prints nothing.
			for (int l = 0; l < captions.length && l < lines; l++) {
				String text = printable(font, captions[l]);
				float x = alignedX(column.get("align"), currentX, w, margin(column), textWidth(font, text, fontSize));
				showText(font, fontSize, x, startYPos - l * band - offset, text);
			}
			currentX += w;
		}
		return startYPos - height;
	}

	/**
	 * Rules a band of the given height above and below, with the outer and column lines when
	 * drawLines; a band that would not fit starts a new page first. Returns the band's top.
	 */
	private float drawBand(ArrayList<HashMap<String, String>> columns, float height, float width, float startXPos, float startYPos, boolean drawLines) throws Exception {
		// A band that would end below the bottom margin moves to a new page, under the page
		// header.
		if (startYPos - height < getPageContentMinHeight()) {
			createPageAndChangePos();
			renderTitleForPage();
			startYPos = getCurrentYPos();
		}
		drawLine(startXPos, startYPos, startXPos + width, startYPos);
		drawLine(startXPos, startYPos - height, startXPos + width, startYPos - height);
		if (drawLines) {
			drawLine(startXPos, startYPos, startXPos, startYPos - height);
			drawLine(startXPos + width, startYPos, startXPos + width, startYPos - height);
			float currentX = startXPos;
			// A line after every column but the last; the right edge is drawn at width, not at the
			// sum of the column widths.
			for (int i = 0; i < columns.size() - 1; i++) {
				currentX += Float.parseFloat(columns.get(i).get("width"));
				drawLine(currentX, startYPos, currentX, startYPos - height);
			}
		}
		return startYPos;
	}

	public float createTableContent(ArrayList<HashMap<String, String>> columns, ResultSet rows, float headerHeight, float rowSpacing, float width, float startXPos, float startYPos, int headerLines) throws Exception {
		return createTableContent(columns, rows, headerHeight, rowSpacing, width, startXPos, startYPos, headerLines, true, 10f);
	}

	public float createTableContent(ArrayList<HashMap<String, String>> columns, ResultSet rows, float headerHeight, float rowSpacing, float width, float startXPos, float startYPos, int headerLines, boolean drawLines, float fontSize) throws Exception {
		// Without an explicit borderBottom, rules under rows follow drawLines.
		return createTableContent(columns, rows, headerHeight, rowSpacing, width, startXPos, startYPos, headerLines, drawLines, fontSize, drawLines ? 1 : 0);
	}

	/**
	 * Draws one row per record, each cell rows.getString(name) wrapped at spaces to its column;
	 * column lines when drawLines, a rule under each row when borderBottom is 1. A row that would
	 * cross the bottom margin goes to a new page, after renderTitleForPage and the table header
	 * drawn again. Returns the y below the last row.
	 */
	public float createTableContent(ArrayList<HashMap<String, String>> columns, ResultSet rows, float headerHeight, float rowSpacing, float width, float startXPos, float startYPos, int headerLines, boolean drawLines, float fontSize, int borderBottom) throws Exception {
		PDFont font = PDType1Font.TIMES_ROMAN;
		float lh = lineHeight(font, fontSize);
		float currentY = startYPos;
		int s = columns.size();
		// Reads the ResultSet to its end; closing it is left to the caller.
		while (rows.next()) {
			ArrayList<ArrayList<String>> cells = new ArrayList<ArrayList<String>>();
			int rowLines = 1;
			for (int i = 0; i < s; i++) {
				HashMap<String, String> column = columns.get(i);
				float margin = margin(column);
				float w = Float.parseFloat(column.get("width"));
				// Text wraps within the column width less the margin on both sides. A null value
				// becomes one empty line.
				ArrayList<String> lines = wrap(font, fontSize, printable(font, rows.getString(column.get("name"))), w - 2 * margin);
				cells.add(lines);
				rowLines = Math.max(rowLines, lines.size());
			}
			// Three lines of 12 points with a spacing of 4 give a row 40 high.
			float rowHeight = rowLines * lh + rowSpacing;
			// A row is never split; the whole row moves to the new page.
			if (currentY - rowHeight < getPageContentMinHeight()) {
				createPageAndChangePos();
				renderTitleForPage();
				// The repeated header uses the content's drawLines and font size. The rows
				// continue below it.
				currentY = createTableHeader(columns, headerHeight, width, startXPos, getCurrentYPos(), headerLines, drawLines, fontSize);
			}
			float currentX = startXPos;
			for (int i = 0; i < s; i++) {
				HashMap<String, String> column = columns.get(i);
				float margin = margin(column);
				float w = Float.parseFloat(column.get("width"));
				ArrayList<String> lines = cells.get(i);
				for (int l = 0; l < lines.size(); l++) {
					String text = lines.get(l);
					float x = alignedX(column.get("align"), currentX, w, margin, textWidth(font, text, fontSize));
					// Line l's baseline: the row top, less half the spacing, less l line heights,
					// less the ascent.
					showText(font, fontSize, x, currentY - rowSpacing / 2f - l * lh - ascent(font, fontSize), text);
				}
				if (drawLines)
					drawLine(currentX, currentY, currentX, currentY - rowHeight);
				currentX += w;
			}
			if (drawLines)
				drawLine(startXPos + width, currentY, startXPos + width, currentY - rowHeight);
			currentY -= rowHeight;
			if (borderBottom == 1)
				drawLine(startXPos, currentY, startXPos + width, currentY);
		}
		return currentY;
	}

	/** Splits text at spaces into lines no wider than width; a single longer word keeps its own line. */
	private static ArrayList<String> wrap(PDFont font, float fontSize, String text, float width) throws Exception {
		ArrayList<String> lines = new ArrayList<String>();
		String line = "";
		// Runs of spaces count as one break. Empty text gives a single empty line, so every cell
		// has at least one line.
		for (String word : text.trim().split(" +")) {
			String next = line.length() == 0 ? word : line + " " + word;
			// A word is only moved down when the line already holds text, so a word wider than the
			// column keeps its own overlong line.
			if (line.length() > 0 && textWidth(font, next, fontSize) > width) {
				lines.add(line);
				line = word;
			} else {
				line = next;
			}
		}
		lines.add(line);
		return lines;
	}

	public float createTableFooter(ArrayList<HashMap<String, String>> columns, HashMap<String, String> values, float height, float width, float startXPos, float startYPos) throws Exception {
		return createTableFooter(columns, values, height, width, startXPos, startYPos, true, 10f);
	}

	/**
	 * Draws one bold row of values.get(name) for each column in a band of the given height,
	 * ruled above and below (with column lines when drawLines). Returns the y below it.
	 */
	public float createTableFooter(ArrayList<HashMap<String, String>> columns, HashMap<String, String> values, float height, float width, float startXPos, float startYPos, boolean drawLines, float fontSize) throws Exception {
		startYPos = drawBand(columns, height, width, startXPos, startYPos, drawLines);
		PDFont font = PDType1Font.TIMES_BOLD;
		// Centres the single text line vertically in the band.
		float offset = (height - lineHeight(font, fontSize)) / 2f + ascent(font, fontSize);
		float currentX = startXPos;
		for (HashMap<String, String> column : columns) {
			float w = Float.parseFloat(column.get("width"));
			// With no values map, or no value for a column, the cell is left blank.
			String text = printable(font, values == null ? null : values.get(column.get("name")));
			float x = alignedX(column.get("align"), currentX, w, margin(column), textWidth(font, text, fontSize));
			showText(font, fontSize, x, startYPos - offset, text);
			currentX += w;
		}
		return startYPos - height;
	}
}
