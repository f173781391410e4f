/*
 * Wraps fixed Russian UI texts, and two icons, in composable lambdas kept as vals of a single
 * object. Because each val is initialized once, when the object is first accessed, every reader
 * gets the same lambda instance instead of a new lambda per composition. The receiver type picks
 * the Compose slot a value fits: RowScope for Material3 button content, LazyItemScope for
 * lazy-list items, and a plain lambda for labels, placeholders, dialog titles and icons. No state
 * or logic is kept here beyond emitting text and icons, and every number inside the texts is a
 * literal that nothing in this object checks.
 */
package store.tastyplay.voicevault

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// The app's labels and texts, made to be passed as composable parameters.
object ComposableSingletons {
    /**
     * Unlike the mic icon below, this icon has a content description, which screen readers
     * announce because the icon has no text next to it.
     */
    val closeIcon: @Composable () -> Unit = @Composable {
                Icon(imageVector = Icons.Outlined.Close, contentDescription = "Закрыть уведомление")
            }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so the Text is laid out
     * in the button's row.
     */
    val saveOriginalButton: @Composable RowScope.() -> Unit = @Composable {
                    Text("Сохранить исходную библиотеку")
                }

    /**
     * The text promises that the file is finished when recording stops; the label only describes
     * this, and the behaviour lives wherever the click is handled.
     */
    val stopAndSaveButton: @Composable RowScope.() -> Unit = @Composable {
                    Text("Стоп и сохранить")
                }

    /**
     * Same words as deleteForeverMenuButton, but a separate instance, so changing one label leaves
     * the other as it is.
     */
    val deleteForeverButton: @Composable RowScope.() -> Unit = @Composable {
                    Text("Удалить навсегда")
                }

    val cancelButton: @Composable RowScope.() -> Unit = @Composable {
                    Text("Отмена")
                }

    /**
     * A plain lambda with no receiver, the shape of a dialog title slot, unlike the button texts
     * above.
     */
    val deleteFileQuestion: @Composable () -> Unit = @Composable {
                Text("Удалить файл навсегда?")
            }

    /**
     * Emits two children into the button row: the icon first, then the text.
     */
    val startRecordingButton: @Composable RowScope.() -> Unit = @Composable {
                // A null description marks the icon as decorative, so accessibility services read
                // only the text that follows.
                Icon(imageVector = Icons.Outlined.Mic, contentDescription = null)
                // The two leading spaces are the only gap between icon and text, because no Spacer
                // or padding is set.
                Text("  Начать запись")
            }

    /**
     * Pairs with nameEmptyHint: this marks the field as optional, and the hint says what an empty
     * name turns into.
     */
    val nameOptionalLabel: @Composable () -> Unit = @Composable { Text("Название · необязательно") }

    val nameEmptyHint: @Composable () -> Unit = @Composable { Text("Если пусто — название с датой и временем") }

    /**
     * Texts for the two quality choices; micRecordingHeading pairs 128 kbit/s with 44.1 kHz and 64
     * kbit/s with 22.05 kHz.
     */
    val bitrate128Label: @Composable () -> Unit = @Composable { Text("128 кбит/с") }

    val bitrate64Label: @Composable () -> Unit = @Composable { Text("64 кбит/с") }

    /**
     * Uses bodySmall from the current MaterialTheme, so its size follows the theme in effect where
     * the item is composed.
     */
    val microphonePermissionNote: @Composable LazyItemScope.() -> Unit = @Composable {
                Text(
                    "Разрешение на микрофон запрашивается при запуске. Запись продолжится при уходе с экрана; управление есть в уведомлении, если оно разрешено в Android. Открытие приложения и загрузка телефона не включают микрофон.",
                    style = MaterialTheme.typography.bodySmall
                )
            }

    /**
     * Only the button face; what import does depends on the caller's click handler.
     */
    val importButton: @Composable RowScope.() -> Unit = @Composable {
                        Text(
                            "Импорт"
                        )
                    }

    /**
     * Says that search covers the title and the note, so the placeholder should change along with
     * the fields that search reads.
     */
    val searchPlaceholder: @Composable () -> Unit = @Composable { Text("Поиск по названию и заметке") }

    val allCategoriesLabel: @Composable () -> Unit = @Composable { Text("Все категории") }

    val listenButton: @Composable RowScope.() -> Unit = @Composable { Text("Слушать") }

    /**
     * Identical text to fileMenuButton; the two are kept as separate vals.
     */
    val fileButton: @Composable RowScope.() -> Unit = @Composable {
                                                Text(
                                                    "Файл"
                                                )
                                            }

    val editButton: @Composable RowScope.() -> Unit = @Composable {
                                                Text(
                                                    "Изменить"
                                                )
                                            }

    val toBasketButton: @Composable RowScope.() -> Unit = @Composable {
                                                Text(
                                                    "В корзину"
                                                )
                                            }

    val restoreButton: @Composable RowScope.() -> Unit = @Composable {
                                                Text(
                                                    "Восстановить"
                                                )
                                            }

    /**
     * Same "Файл" text as fileButton, defined a second time as its own lambda.
     */
    val fileMenuButton: @Composable RowScope.() -> Unit = @Composable {
                                                Text(
                                                    "Файл"
                                                )
                                            }

    val deleteForeverMenuButton: @Composable RowScope.() -> Unit = @Composable {
                                                Text(
                                                    "Удалить навсегда"
                                                )
                                            }

    /**
     * The "· PRO" suffix is plain text; this label does not check whether PRO is active.
     */
    val pickPlaceButton: @Composable RowScope.() -> Unit = @Composable {
                                Text(
                                    "Выбрать место · PRO"
                                )
                            }

    val cancelPickButton: @Composable RowScope.() -> Unit = @Composable {
                                Text(
                                    "Отмена"
                                )
                            }

    /**
     * Dialog title text, a plain lambda like deleteFileQuestion.
     */
    val saveCollectionQuestion: @Composable () -> Unit = @Composable {
            Text("Сохранить подборку?")
        }

    val closeButton: @Composable RowScope.() -> Unit = @Composable { Text("Закрыть") }

    /**
     * Uses the typographic minus sign rather than a hyphen, so it lines up visually with the plus
     * in plus10Button.
     */
    val minus10Button: @Composable RowScope.() -> Unit = @Composable {
                            Text("−10 сек")
                        }

    /**
     * Only the label; the ten-second step it names is applied elsewhere.
     */
    val plus10Button: @Composable RowScope.() -> Unit = @Composable {
                            Text("+10 сек")
                        }

    val nameAndNoteButton: @Composable RowScope.() -> Unit = @Composable {
                                                                                Text(
                                                                                    "Название и заметка"
                                                                                )
                                                                            }

    val editMenuButton: @Composable RowScope.() -> Unit = @Composable {
                                                                                Text(
                                                                                    "Изменить"
                                                                                )
                                                                            }

    val deleteMarkButton: @Composable RowScope.() -> Unit = @Composable {
                                                                                Text(
                                                                                    "Удалить метку"
                                                                                )
                                                                            }

    /**
     * Like pickPlaceButton, the PRO tag is part of the string and carries no gating.
     */
    val csvMarksButton: @Composable RowScope.() -> Unit = @Composable {
                                    Text(
                                        "CSV меток · PRO"
                                    )
                                }

    val saveExternalButton: @Composable RowScope.() -> Unit = @Composable {
                                    Text(
                                        "Сохранить внешний файл"
                                    )
                                }

    /**
     * Label for handing a file to the system share sheet, distinct from saveExternalButton's
     * save-as action.
     */
    val shareViaAndroidButton: @Composable RowScope.() -> Unit = @Composable { Text("Отправить через Android") }

    /**
     * Same text as deleteMarkButton; this copy is the confirm action that sits beside
     * cancelMarkButton in the confirmation step.
     */
    val deleteMarkConfirmButton: @Composable RowScope.() -> Unit = @Composable {
                                Text(
                                    "Удалить метку"
                                )
                            }

    val cancelMarkButton: @Composable RowScope.() -> Unit = @Composable {
                                Text(
                                    "Отмена"
                                )
                            }

    val deleteMarkQuestion: @Composable () -> Unit = @Composable {
            Text("Удалить метку?")
        }

    val saveMarkButton: @Composable RowScope.() -> Unit = @Composable {
                                                                                    Text(
                                                                                        "Сохранить метку"
                                                                                    )
                                                                                }

    val cancelSaveMarkButton: @Composable RowScope.() -> Unit = @Composable {
                                                                                    Text(
                                                                                        "Отмена"
                                                                                    )
                                                                                }

    val saveButton: @Composable RowScope.() -> Unit = @Composable { Text("Сохранить") }

    val cancelSaveButton: @Composable RowScope.() -> Unit = @Composable { Text("Отмена") }

    val nameAndNoteLabel: @Composable () -> Unit = @Composable { Text("Название и заметка") }

    /**
     * The 80-character limit appears only in this label; nothing here cuts input to that length.
     */
    val nameLimitLabel: @Composable () -> Unit = @Composable { Text("Название · до 80 знаков") }

    /**
     * Bold weight is applied on top of headlineSmall, so it overrides whatever weight the theme
     * style defines.
     */
    val myAudioHeading: @Composable LazyItemScope.() -> Unit = @Composable {
                Text(
                    "Свои аудиофайлы под рукой",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
            }

    val addTwoExamplesButton: @Composable RowScope.() -> Unit = @Composable { Text("Добавить два примера") }

    val addOwnAudioButton: @Composable RowScope.() -> Unit = @Composable { Text("Добавить свой аудиофайл") }

    /**
     * Emits a titleLarge heading followed by a body text inside a single lazy item, with no Column
     * around them.
     */
    val marksHeading: @Composable LazyItemScope.() -> Unit = @Composable {
                Text(
                    "Метки и подборки",
                    style = MaterialTheme.typography.titleLarge
                )
                // States the mark quotas: 3 per recording free, up to 40 with PRO, at most 1000 in
                // the whole library; for example, 25 recordings at 40 marks each would already
                // reach the 1000 cap. These are literals, so a change to the real limits does not
                // update them.
                Text(
                    "Откройте готовую запись, перемотайте к нужному месту и добавьте метку. Три метки в каждой записи бесплатны; PRO открывает до 40. На всю библиотеку — до 1000 меток. Прочитать, изменить и удалить уже созданные метки можно без активного PRO. В разделе «Файлы» фильтры и поиск выбирают подборку для ZIP. В архив входят исходные аудиофайлы, список и метки в CSV. Автоматической расшифровки нет."
                )
            }

    /**
     * Heading and body in the same layout as marksHeading.
     */
    val micRecordingHeading: @Composable LazyItemScope.() -> Unit = @Composable {
                Text(
                    "Запись микрофона",
                    style = MaterialTheme.typography.titleLarge
                )
                // The format figures are description only; 44.1 kHz is twice 22.05 kHz, in step
                // with the doubling from 64 to 128 kbit/s.
                Text(
                    "Запуск только вашей кнопкой и после разрешения Android. Формат M4A с AAC, моно: 128 кбит/с при 44,1 кГц или 64 кбит/с при 22,05 кГц. Системные настройки микрофона и качество устройства влияют на результат."
                )
            }

    /**
     * Body text only, with no heading, unlike the titled sections around it.
     */
    val pauseBody: @Composable LazyItemScope.() -> Unit = @Composable {
                Text(
                    "Пауза не входит в активный таймер. «Стоп и сохранить» завершает файл и освобождает микрофон. Потеря аудиофокуса ставит запись на паузу; продолжение вручную. Фоновая служба не запускает микрофон при открытии, загрузке телефона или восстановлении процесса. Ограничения фона зависят также от устройства."
                )
            }

    /**
     * Heading plus body, matching the other titled sections.
     */
    val notificationHeading: @Composable LazyItemScope.() -> Unit = @Composable {
                Text(
                    "Уведомление",
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "Если уведомления разрешены, в нём доступны пауза, продолжение и сохранение. Запись работает и при отказе от уведомлений; для управления вернитесь в приложение. Закрытие из недавних завершает запись. Воспроизведение готовых файлов работает на экране приложения и прекращается при уходе с него."
                )
            }

    /**
     * Heading plus body that describes where data is stored and that nothing is uploaded; the
     * strings themselves do not enforce this.
     */
    val localFilesHeading: @Composable LazyItemScope.() -> Unit = @Composable {
                Text(
                    "Файлы остаются локально",
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "Название, категория, заметка, избранное, дата и аудио хранятся в каталоге приложения. Корзина не очищается автоматически. Удаление навсегда запрашивает подтверждение. Аудио и заметки не загружаются в облако. Рекламы и аналитики использования нет. Для покупки PRO отдельно передаются данные заказа; запись и прослушивание работают без аккаунта и сети."
                )
            }

    /**
     * Read together, the figures mean four files at the 64 MB ceiling already fill the 256 MB
     * total, so the 200-file count matters only for smaller files.
     */
    val limitsBody: @Composable LazyItemScope.() -> Unit = @Composable {
                Text(
                    "До 200 файлов вместе с корзиной, каждый до 64 МБ; общий каталог до 256 МБ. Перед записью или импортом резервируется место для файла максимального размера. При аварии незавершённый файл может не открыться; открываемость исходного аудио не гарантируется. При ошибке библиотеки исходные данные не заменяются пустыми."
                )
            }

    /**
     * Plain body text, including the support contact, in the default text style.
     */
    val privacyBody: @Composable LazyItemScope.() -> Unit = @Composable {
                Text(
                    "Приложение не записывает телефонные звонки, другие приложения и системный звук; не превращает речь в текст. Используйте записи для своих задач и учитывайте приватность людей рядом. Контакт: support@app.example."
                )
            }

    /**
     * Opens the licence text, whose title slot uses apacheLicenseLabel; closing uses
     * closeLicenseButton.
     */
    val licenseButton: @Composable RowScope.() -> Unit = @Composable { Text("Лицензия Apache 2.0") }

    val closeLicenseButton: @Composable RowScope.() -> Unit = @Composable { Text("Закрыть") }

    /**
     * Keeps the licence name in Latin script, unlike the translated button text in licenseButton.
     */
    val apacheLicenseLabel: @Composable () -> Unit = @Composable { Text("Apache License 2.0") }
}
